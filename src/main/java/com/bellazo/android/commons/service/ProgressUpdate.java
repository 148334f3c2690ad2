package com.bellazo.android.commons.service;

/**
* If your operations require expressive progress updates, implement your service as an {@link OperationMonitor}
* and route the update out to other listeners in your application.
* 
* Back end operations will run on worker threads so they must know how to get back onto the UI thread.
* Foreground services address this issue by providing the back end operations with an instance of 
* {@link OperationMonitor}.  The client implements these methods to provide workable solution.
* 
*/
public interface ProgressUpdate {
	/**
	 * Only the OperationMonitor implementation reads these values. ForegroundService leaves
	 * onProgressUpdate to its subclasses.
	 */
	public int getType();
	public String getMessage();
}
