/*
 * Lets callers ask whether an asynchronously initialized adapter is ready, has failed, or is open.
 */
package com.bellazo.android.snapbucket.datasource;

public interface AsyncInitAdapter {

    boolean isInitialized();
    boolean isError();
    boolean isOpen();
}
