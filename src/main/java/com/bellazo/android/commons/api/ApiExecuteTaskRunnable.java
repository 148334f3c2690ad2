package com.bellazo.android.commons.api;

import com.bellazo.api.task.Task;

/**
 * This class wraps a task and calls execute on it. The given Task should take care of all
 * needed exception handling and/or logging.
 */
public class ApiExecuteTaskRunnable extends ApiExecuteRunnable<Task>
{
    public ApiExecuteTaskRunnable( Task target )
    {
        super( target );
    }

    protected void doRun() throws Exception
    {
        // Runs on the calling thread; exceptions are recorded by run().
        target.execute();
    }

    protected boolean doAbort()
    {
        // Delegates to the task's own abort; its return value becomes abort()'s result.
        return target.abort();
    }
}
