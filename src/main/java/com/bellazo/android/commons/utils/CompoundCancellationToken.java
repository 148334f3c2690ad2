package com.bellazo.android.commons.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Joins the tokens of several callers waiting on one shared operation (see Page.fetch). The
 * operation stays wanted while any joined caller still wants it, so the compound token counts as
 * cancelled only once every one of its tokens is cancelled.
 */
public class CompoundCancellationToken implements CancellationToken
{
    /**
     * Copy-on-write because add() runs on the UI thread while the fetch polls isCancelled() on a
     * worker thread.
     */
    private final List<CancellationToken> tokens = new CopyOnWriteArrayList<CancellationToken>();

    public CompoundCancellationToken(CancellationToken cancellationToken)
    {
        add(cancellationToken);
    }

    /**
     * Joins another caller's token to this one.
     */
    public void add(CancellationToken cancellationToken)
    {
        tokens.add(cancellationToken);
    }

    @Override
    public boolean isCancelled()
    {
        for (CancellationToken token : tokens) {
            if (!token.isCancelled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cancels every joined token.
     */
    @Override
    public void cancel()
    {
        for (CancellationToken token : tokens) {
            token.cancel();
        }
    }
}
