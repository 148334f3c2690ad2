/*
 * Receives SimpleAsyncTask start, completion and cancellation callbacks, each given the task
 * itself.
 */
package com.bellazo.android.commons.utils;

public interface SimpleAsyncTaskListener {

	public void onCancelled(SimpleAsyncTask task);

	public void onPostExecute(SimpleAsyncTask task);

	public void onPreExecute(SimpleAsyncTask task);
}
