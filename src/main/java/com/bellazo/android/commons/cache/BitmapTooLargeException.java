/*
 * Checked exception that carries only a message text, used for a bitmap that is too large.
 */
package com.bellazo.android.commons.cache;

public class BitmapTooLargeException extends Exception {
    private static final long serialVersionUID = 5152307473904463668L;

    public BitmapTooLargeException(String text) {
        super(text);
    }
}
