/*
 * Wraps an Android AsyncTask so subclasses supply only doInBackground and optional pre, post and
 * cancel hooks, while a listener can observe the same events. Each AsyncTask callback records the
 * outcome in result and notifies the listener before the subclass hook runs. A listener attached
 * after the task has finished gets the final callback only when callBackLate is set. run starts
 * the single wrapped AsyncTask, so an instance can be executed once.
 */
package com.bellazo.android.commons.utils;

import android.os.AsyncTask;

public abstract class SimpleAsyncTask implements Runnable {

	private AsyncTask<Void, Void, Void> task;
	private SimpleAsyncTaskListener listener;
	private enum Result { UNKNOWN, CANCELLED, COMPLETED };
	protected boolean callBackLate = false;
	protected Result result = Result.UNKNOWN;

	public SimpleAsyncTask() {
		task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				internalDoInBackground();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				internalOnPostExecute();
			}

			@Override
			protected void onPreExecute() {
				internalOnPreExecute();
			}

			@Override
			protected void onCancelled() {
				internalOnCancelled();
			}
		};
	}

	public void setSimpleAsyncTaskListener(SimpleAsyncTaskListener listener) {
		this.listener = listener;
		
		// Replays the finished outcome to the newly attached listener when late callbacks are
		// enabled.
		notifyLateIfNeeded();
	}
	
	public boolean isFinished() {
		return result == Result.COMPLETED || result == Result.CANCELLED;
	}
	
	public void setCallBackLate(boolean callBackLate) {
		this.callBackLate = callBackLate;
	}

	protected void notifyLateIfNeeded() {
		// check if we need to provide a late callback
		if (listener != null && isFinished() && callBackLate) {
			switch (result) {
			case CANCELLED:
				listener.onCancelled(this);
				break;
			case COMPLETED:
				listener.onPostExecute(this);
				break;
			default:
				break;
			}
		}
	}
	
	private void internalDoInBackground() {
		doInBackground();
	}

	private void internalOnCancelled() {
		// Copies the field so the null check and the call use the same listener.
		SimpleAsyncTaskListener listener = this.listener;
		// Set before notifying so a listener calling isFinished already sees the task as done.
		result = Result.CANCELLED;
		if (listener != null) {
			listener.onCancelled(this);
		}
		onCancelled();
	}

	private void internalOnPostExecute() {
		SimpleAsyncTaskListener listener = this.listener;
		result = Result.COMPLETED;
		if (listener != null) {
			listener.onPostExecute(this);
		}
		onPostExecute();
	}

	private void internalOnPreExecute() {
		SimpleAsyncTaskListener listener = this.listener;
		if (listener != null) {
			listener.onPreExecute(this);
		}
		onPreExecute();
	}

	protected void onCancelled() {

	}

	protected void onPostExecute() {

	}

	protected void onPreExecute() {

	}

	protected abstract void doInBackground();

	public boolean isCancelled() {
		return task.isCancelled();
	}

	public final void run() {
		task.execute((Void[]) null);
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		return task.cancel(mayInterruptIfRunning);
	}
}
