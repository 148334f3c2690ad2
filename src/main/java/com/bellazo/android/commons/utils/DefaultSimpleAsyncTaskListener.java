package com.bellazo.android.commons.utils;

/**
 * A {@link SimpleAsyncTaskListener} whose methods do nothing, so a listener overrides only the
 * callbacks it needs.
 */
public class DefaultSimpleAsyncTaskListener implements SimpleAsyncTaskListener {

	@Override
	public void onCancelled(SimpleAsyncTask task) {
	}

	@Override
	public void onPostExecute(SimpleAsyncTask task) {
	}

	@Override
	public void onPreExecute(SimpleAsyncTask task) {
	}
}
