/*
 * Callback interface that is handed a MonitoredAsyncTask through taskCompleted.
 */
package com.bellazo.android.commons.utils;

public interface AsyncTaskCompletionListener {
    void taskCompleted(MonitoredAsyncTask<?, ?> task);
}
