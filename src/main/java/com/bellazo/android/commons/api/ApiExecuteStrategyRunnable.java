package com.bellazo.android.commons.api;

import com.bellazo.android.commons.Host;
import com.bellazo.api.service.Strategy;

/**
 * This class wraps a strategy and calls execute on it. The given Strategy should take care of all
 * needed exception handling and/or logging.
 */
public class ApiExecuteStrategyRunnable extends ApiExecuteRunnable<Strategy>
{
    public ApiExecuteStrategyRunnable( Strategy target )
    {
        super( target );
    }

    protected void doRun() throws Exception
    {
        // Executes through the shared API service from Host, not through the strategy itself.
        Host.getInstance().getApiService().execute( target );
    }

    protected boolean doAbort()
    {
        // Aborts the strategy's underlying Api object, since the strategy is not aborted directly.
        return target.getApi().abort();
    }
}
