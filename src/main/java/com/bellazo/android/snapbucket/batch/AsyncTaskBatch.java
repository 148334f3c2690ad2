/*
 * Runs a list of SimpleAsyncTasks one after another, starting each only when the previous one
 * posts its result or is cancelled. A single private listener routes both outcomes into
 * taskFinished. taskFinished either moves on to the next item or, after the last task or a cancel,
 * marks the batch done and fires onBatchCompleted. Tasks are added before start, and start may be
 * called only once. The optional batch listener hears each task start and finish.
 */
package com.bellazo.android.snapbucket.batch;

import com.bellazo.android.commons.utils.DefaultSimpleAsyncTaskListener;
import com.bellazo.android.commons.utils.SimpleAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncTaskBatch <T extends SimpleAsyncTask> {

	private static final Logger logger = LoggerFactory.getLogger(AsyncTaskBatch.class);
	
	private List<Item> items;
	
	/**
	 * Counts finished tasks, including cancelled ones.
	 */
	private int completed;
	
	/**
	 * Index of the running task, which moves forward by one for each finished task.
	 */
	private int currentItemIndex;
	
	/**
	 * Keeps onBatchCompleted from firing more than once.
	 */
	private boolean done;
	
	private boolean started;
	
	private boolean cancelled;
	
	private AsyncTaskListener taskListener;
	
	private AsyncTaskBatchListener<T> batchListener;
	
	public AsyncTaskBatch() {
		items = new ArrayList<Item>();
		taskListener = new AsyncTaskListener();
	}
	
	public int getSize() {
		return items.size();
	}

	public int getCompleted() {
		return completed;
	}
	
	public T getTask(int index) {
		return items.get(index).task;
	}
	
	public boolean isStarted() {
		return started;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void addTask(T task) {
		items.add(new Item(task));
	}
	
	public void addTask(T task, String progressMessage) {
		items.add(new Item(task, progressMessage));
	}
	
	public void setAsyncTaskBatchListener(AsyncTaskBatchListener<T> listener) {
		batchListener = listener;
	}
	
	public void start() {
		// An empty list or a second call throws IllegalStateException.
		if (items.size() == 0) {
			throw new IllegalStateException("AsyncTaskBatch.start() called on empty item list"); 
		}
		
		if (started) {
			throw new IllegalStateException("AsyncTaskBatch.start() already started");
		}
		
		started = true;
		
		// If cancelled before start, no task runs and completion is reported at once.
		if (cancelled) {
			done = true;
			fireBatchCompleted();
		} else {
			startTask();
		}
	}
	
	public void cancel() {
		cancelled = true;
		// Only the running task is cancelled. Later tasks never start, because taskFinished sees
		// the flag. Before start, this only sets the flag, which start then checks.
		if (started) {
			items.get(currentItemIndex).task.cancel(true);
		}
	}
	
	private void startTask() {
		Item item = items.get(currentItemIndex);
		// Attaching the listener just before run makes this task's finish call back into
		// taskFinished.
		item.task.setSimpleAsyncTaskListener(taskListener);
		fireTaskStarted(item);
		item.task.run();
	}
	
	private void taskFinished(SimpleAsyncTask task) {
		if (logger.isDebugEnabled()) logger.debug("Task " + currentItemIndex + " completed");
		completed++;
		fireTaskCompleted(items.get(currentItemIndex));
		// With 3 items, finishing index 2 gives 3 >= 3, so the batch ends. Finishing index 0
		// starts index 1.
		if (cancelled || (currentItemIndex+1 >= items.size())) {
			logger.debug("Batch completed, cancelled=" + cancelled);
			if (done){
				logger.warn("taskFinished: Task batch complete, but done already set to true");
			} else {
				logger.info("taskFinished: Task batch complete, firing batchCompleted event");
				done = true;
				fireBatchCompleted();
			}
		} else {
			currentItemIndex++;
			startTask();
		}
	}
	
	protected void fireTaskStarted(Item taskItem) {
		if (batchListener != null) {
			batchListener.onTaskStarted(this, taskItem.task, taskItem.progressMessage);
		}
	}
	
	protected void fireTaskCompleted(Item taskItem) {
		if (batchListener != null) {
			batchListener.onTaskCompleted(this, taskItem.task);
		}
	}

	protected void fireBatchCompleted() {
		if (batchListener != null) {
			batchListener.onBatchCompleted(this);
		}
	}
	
	/**
	 * Pairs a task with the message passed to onTaskStarted. The message is null when the
	 * one-argument addTask was used.
	 */
	private class Item {
		
		public String progressMessage;
		
		public T task;
		
		public Item(T task) {
			this.task = task;
		}
		
		public Item(T task, String progressMessage) {
			this.progressMessage = progressMessage;
			this.task = task;
		}
		
	}
	
	/**
	 * Cancellation and normal completion advance the batch in the same way.
	 */
	private class AsyncTaskListener extends DefaultSimpleAsyncTaskListener {

		@Override
		public void onCancelled(SimpleAsyncTask task) {
			taskFinished(task);
		}

		@Override
		public void onPostExecute(SimpleAsyncTask task) {
			taskFinished(task);
		}
		
		
		
	}
}
