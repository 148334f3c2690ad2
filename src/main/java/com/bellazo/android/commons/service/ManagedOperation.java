package com.bellazo.android.commons.service;

import android.content.Intent;

/**
 * An object that represents an available operation.
 */
public interface ManagedOperation {

	/**
	 * ForegroundService calls onCreate when it starts, onRequest on the main thread, and onDestroy
	 * when it shuts down. It polls isBusy to decide whether to stay in the foreground.
	 */
	public String getIdShort();
	
	/**
	 * The registry key is the factory id, not this value. ForegroundService uses getId only in log
	 * messages.
	 */
	public String getId();
	
	/**
	 * True if this operation is busy working and needs to stay connected to the foregound service.
	 * 
	 * @return
	 */
	public boolean isBusy();
	
	/**
	 * Test if an operation is available for use. Clients MUST test availability before calling
	 * {@link onRequest}.
	 * 
	 * @return true if the operation can be used, false if not.
	 */
	public boolean isAvailable();

	/**
	 * Called to inform this operation that it can perform work.  The operation will use the
	 * supplied OperationMonitor for monitoring.
	 * 
	 * @param operationMonitor
	 */
	public void onCreate(OperationMonitor operationMonitor);

	/**
	 * Called when an operation request has been fully routed through the foreground service.
	 * 
	 * @param intent
	 */
	public void onRequest(Intent intent);

	/**
	 * Called before the operation is destroyed when the foreground service is shut down.
	 */
	public void onDestroy();
}
