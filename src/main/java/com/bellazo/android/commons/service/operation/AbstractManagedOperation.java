/*
 * Base for managed operations that keeps the monitor passed to onCreate and an availability flag,
 * which is true from onCreate until onDestroy, so ForegroundService.sendRequestFromMain only calls
 * these operations directly while they are set up.
 */
package com.bellazo.android.commons.service.operation;

import android.content.Context;
import android.os.Handler;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.service.ForegroundService;
import com.bellazo.android.commons.service.ManagedOperation;
import com.bellazo.android.commons.service.OperationMonitor;

/**
 * Abstract convenience class for managed operations. Provides common helpful candy
 */
public abstract class AbstractManagedOperation implements ManagedOperation {

    public static final String EXTRA_REQUEST_ID = "request_id";

	protected boolean available;
	protected OperationMonitor operationMonitor;

    public static Context getContext(){
        return Host.getInstance().getAppContext();
    }
    
	public static Class<? extends ForegroundService> getForegroundService() {
        return Host.getInstance().getForegroundService();
    }

    @Override
	public void onCreate(OperationMonitor operationMonitor) {
		this.operationMonitor = operationMonitor;
		available = true;
	}

    @Override
	public void onDestroy() {
		available = false;
	}

    @Override
	public boolean isAvailable() {
		return available;
	}

	/**
	 * Needs onCreate to have run first, since the monitor is only set there.
	 */
	protected Handler getHandler() {
		return operationMonitor.getHandler();
	}

	/**
	 * ForegroundService answers by checking isBusy on every registered operation, then entering
	 * the foreground or shutting down.
	 */
	protected void notifyBusyStateChanged() {
		operationMonitor.onBusyStateChanged();
	}

}
