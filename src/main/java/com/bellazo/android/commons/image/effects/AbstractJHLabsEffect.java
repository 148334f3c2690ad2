/*
 * Routes effects to a filter method: applyEffect forwards both bitmaps to the subclass's filter
 * and returns its result.
 */
package com.bellazo.android.commons.image.effects;

import android.graphics.Bitmap;

public abstract class AbstractJHLabsEffect extends AbstractEffect {
    public Bitmap applyEffect(Bitmap src, Bitmap dest) {
        return filter(src, dest);
    }

    public abstract Bitmap filter(Bitmap src, Bitmap dest);
}
