package com.bellazo.android.commons.service;

import android.os.Handler;

/**
* Implementers collaborate with operations for communicating information to the UI thread.
* 
* In general, a service will implement this interface and operations will call relevant methods
* so the service can delegate the work.
*
*/
public interface OperationMonitor {
	public void onProgressUpdate(ProgressUpdate progressUpdate);
	/**
	 * ForegroundService re-checks busy operations here and may stop itself when none is busy.
	 */
	public void onBusyStateChanged();
	/**
	 * ForegroundService returns a handler on the main looper.
	 */
	public Handler getHandler();
}
