/*
 * Cancellation flag set once by cancel and never reset; volatile so polling threads see it.
 */
package com.bellazo.android.commons.utils;

public class SimpleCancellationToken implements CancellationToken
{
    private volatile boolean cancelled = false;

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public void cancel()
    {
        cancelled = true;
    }

}
