package com.bellazo.android.snapbucket.batch;

import com.bellazo.android.commons.utils.SimpleAsyncTask;

/**
 * Implements every AsyncTaskBatchListener callback as an empty method, so a subclass can override
 * only the events it cares about and ignore the rest.
 */
public class DefaultAsyncTaskBatchListener <T extends SimpleAsyncTask> implements AsyncTaskBatchListener<T> {

	@Override
	public void onTaskStarted(AsyncTaskBatch<T> batch, T task,
			String progressMessage) {

	}

	@Override
	public void onTaskCompleted(AsyncTaskBatch<T> batch, T task) {

	}

	@Override
	public void onBatchCompleted(AsyncTaskBatch<T> batch) {

	}

	
	
}
