package com.bellazo.android.commons.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class is used to bridge the gap between the requesting thread and the worker thread from
 * API point of view.
 * 
 * main use is to wrap up a commons lib classes (e.g. API SDK strategies, tasks, etc.) so they can
 * be executed on a background thread, maintain the current state, and get a notification when they
 * complete.
 * 
 * please note that the implementation of these wrappers requires the following;
 * 1. implement the execution of your target within {@link #doRun()}
 * 2. implement the target abort() method in {@link #doAbort()}
 * 3. target MUST implement an abort method that will gracefully cancel the execution of an active
 * task
 * 
 * @param <T> the wrapped target type
 */
public abstract class ApiExecuteRunnable<T> implements Runnable
{
    private static final Logger logger = LoggerFactory.getLogger( ApiExecuteRunnable.class );

    protected T target;
    /**
     * success, done and exception are guarded by waitLock. done is set only once, by whichever of
     * run() or abort() gets there first.
     */
    private boolean success = false;
    private boolean done = false;
    private Exception exception = null;
    private Object waitLock = new Object();

    public ApiExecuteRunnable( T target )
    {
        this.target = target;
    }

    public T getTarget()
    {
        return target;
    }

    public void run()
    {
        boolean tmpSuccess = false;
        Exception tmpException = null;

        // go ahead and complete early if we were already aborted
        boolean doAbort = false;
        // If abort() ran before run(), doRun() is skipped entirely and abort's result stands.
        synchronized( waitLock )
        {
            doAbort = this.done;
        }

        if( doAbort )
        {
            logger.info( "run: done already set to true, skipping execution of doRun()" );
        }
        else
        {
            try
            {
                // Runs outside the lock, so abort() can reach the target while it is executing.
                doRun();
                tmpSuccess = true;
            }
            catch( Exception e )
            {
                logger.error( "run: Exception occured during execution of target", e );
                tmpException = e;
            }

            synchronized( waitLock )
            {
                // double check if we were aborted and done was set to true before the doRun() call
                // completed
                if( this.done )
                {
                    logger.info( "run: doRun() completed, but done already set to true" );
                }
                else
                {
                    logger.debug( "run: doRun() completed, done == false, updating result members" );

                    // everything is done, now flip the flags to let everybody know
                    this.done = true;
                    this.success = tmpSuccess;
                    this.exception = tmpException;

                    // notifyAll() wakes every waiter in isDone().
                    waitLock.notifyAll();
                }
            }
        }
    }

    /**
     * executes the target; any exception thrown is stored as the result exception
     */
    protected abstract void doRun() throws Exception;

    /**
     * set the done flag to true if its still false and attempt to calls the target's abort().
     * has no effect on the target if done was already set to true
     * 
     * NOTE: this method is different than target.abort in that it will return false right away if the provided
     * target already finished executing.
     * 
     * @param inException
     *            the exception to attach to the task result
     * @return true if the targets abort() also return true, otherwise false
     */
    public boolean abort( Exception inException )
    {
        boolean retVal = false;

        synchronized( waitLock )
        {
            // mark as done, we don't care what the target task will do
            if( this.done )
            {
                logger.info( "abort: done == true, nothing to do" );
            }
            else
            {
                logger.debug( "abort: done == false, aborting now" );

                // still running so its done now (with success == false)
                done = true;
                success = false;
                exception = inException;

                // go ahead and let everybody know and call the sub-class's abort method
                waitLock.notifyAll();
                // Called while holding waitLock. If the target's abort blocks, run() cannot record
                // completion and isDone() cannot return until it does.
                retVal = doAbort();
            }

        } // end of sync block

        return retVal;
    }

    /**
     * called from {@link #abort(Exception)} while the target has not finished yet
     * 
     * @return the result of the target's abort
     */
    protected abstract boolean doAbort();

    /**
     * @return true if done and/or false if the timeout passes
     */
    public boolean isDone( long timeout )
    {
        synchronized( waitLock )
        {
            if( done )
            {
                logger.debug( "isDone: done == true, no reason to wait, returning now" );
            }
            else
            {
                logger.debug( "isDone: done == false, waiting up to " + timeout + "ms" );

                // wait until we're done or the timeout passes
                try
                {
                    // A timeout of 0 waits with no limit. An interrupt or an early wakeup returns
                    // the current done, which may still be false.
                    waitLock.wait( timeout );
                }
                catch( InterruptedException e )
                {
                    logger.debug( "isDone: Upload watchdog woke up early.", e );
                }
                logger.debug( "isDone: wait completed, done == " + done );
            }

            return done;
        }
    }

    public boolean isSuccess()
    {
        synchronized( waitLock )
        {
            return success;
        }
    }

    public Exception getException()
    {
        synchronized( waitLock )
        {
            return exception;
        }
    }
}
