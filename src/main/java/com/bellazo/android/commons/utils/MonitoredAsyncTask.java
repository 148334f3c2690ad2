/*
 * Runs an AsyncTask whose Boolean result decides success, and lets one success listener and one
 * failure listener be attached at any time. onPostExecute records the outcome and fires the
 * listener that matches it. A listener set after completion fires at once if it matches the
 * recorded outcome. The message and exception fields are left for subclasses to set, for listeners
 * to read.
 */
package com.bellazo.android.commons.utils;

import android.os.AsyncTask;

/**
 * A subclass of AsyncTask that makes it possible to add completion
 * Listeners at runtime -- they will always fire even if added after
 * the execution of the task.
 */
public abstract class MonitoredAsyncTask<ParameterType, ProgressType> extends AsyncTask<ParameterType, ProgressType, Boolean> {

    protected boolean success;
    protected String message;
    protected Exception exception;

    private AsyncTaskCompletionListener successListener;
    private AsyncTaskCompletionListener failureListener;

    protected boolean executed;

    /**
     * Sets executed before firing, so code run from the listener sees the final state; a null
     * result counts as failure. Listeners are cleared in finally, even if one throws, so the task
     * drops its references after completion.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        try {
            executed = true;
            if (result != null && result.booleanValue()) {
                success = true;
                fireListeners();
            } else {
                success = false;
                fireListeners();
            }
        } finally {
            clearListeners();
        }
    }

    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }

    public boolean hasExecuted() {
        return executed;
    }

    public boolean wasSuccessful() {
        return success;
    }

    public void clearListeners() {
        failureListener = null;
        successListener = null;
    }

    public AsyncTaskCompletionListener getSuccessListener() {
        return successListener;
    }

    public void setSuccessListener(AsyncTaskCompletionListener successListener) {
        this.successListener = successListener;
        // Fires only when the stored outcome is success; before execution, onPostExecute fires it
        // instead.
        if (executed && success) {
            fireListeners();
        }
    }

    public AsyncTaskCompletionListener getFailureListener() {
        return failureListener;
    }

    public void setFailureListener(AsyncTaskCompletionListener failureListener) {
        this.failureListener = failureListener;
        if (executed && !success) {
            fireListeners();
        }
    }

    protected void fireListeners() {
        if (success && successListener != null) {
            successListener.taskCompleted(this);
        } else if (!success && failureListener != null) {
            failureListener.taskCompleted(this);
        }
    }
}
