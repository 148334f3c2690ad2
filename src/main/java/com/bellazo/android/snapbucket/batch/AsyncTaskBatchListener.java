/*
 * Callbacks from AsyncTaskBatch: one start and one completion for each task that runs, cancelled
 * tasks included, then one call when the whole batch ends.
 */
package com.bellazo.android.snapbucket.batch;

import com.bellazo.android.commons.utils.SimpleAsyncTask;

public interface AsyncTaskBatchListener <T extends SimpleAsyncTask> {

	void onTaskStarted(AsyncTaskBatch<T> batch, T task, String progressMessage);
	
	void onTaskCompleted(AsyncTaskBatch<T> batch, T task);
	
	void onBatchCompleted(AsyncTaskBatch<T> batch);
}
