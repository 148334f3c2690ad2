package com.bellazo.android.commons.utils;

/**
 * Lets the code that started an asynchronous operation tell the operation that its result is no
 * longer wanted. The operation polls {@link #isCancelled()} and stops, or drops its result.
 */
public interface CancellationToken
{
    public boolean isCancelled();

    public void cancel();
}
