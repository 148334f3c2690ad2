package com.bellazo.android.commons.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.bellazo.android.commons.Host;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service encapsulates core handling of a foreground service. It is not a full
 * implementation and subclasses should consolidate common functionalty. 
 *
 * This service delivers intent to manged operations.  It also handles  keeping the service 
 * in the foreground when one or more operations are running.  Operations may run in their 
 * own threads although some may perform their work directly in this service thread.  
 */
public abstract class ForegroundService extends Service implements OperationMonitor {
	public static final String ACTION_OPERATION_REQUEST = "operation_request";

	public static final String EXTRA_OPERATION_ID = "operation_id";
	public static final String EXTRA_MUST_HANDLE = "must_handle";

	/**
	 * Shared by all instances and bound to the main looper. sendRequest compares its thread with
	 * the caller's to tell whether it is already on the main thread.
	 */
	protected static Handler handler = new Handler(Looper.getMainLooper());  // main thread
	
	private static final Logger logger = LoggerFactory.getLogger(ForegroundService.class);

	protected boolean running;
	protected boolean notificationDisplayed;
	protected int lastStartId;
	protected PowerManager.WakeLock wakeLock;
	private NotificationManager notificationManager;
	protected int opOwnerId;

	/**
	 * Create an intent that may be sent to {@link ForegroundService} which will find a managed
	 * operation to process the request.
	 * 
	 * @param context current context
	 * @param serviceClazz service class the intent is addressed to
	 * @param operationId operation id to find
	 * @return the request intent
	 */
	public static Intent makeIntent(Context context, Class<? extends ForegroundService> serviceClazz, String operationId) {
		Intent intent = new Intent(context, serviceClazz);
		intent.setAction(ACTION_OPERATION_REQUEST);
		intent.putExtra(EXTRA_OPERATION_ID, operationId);
		return intent;
	}
	
	/**
	 * Sends a service request intent directly to a matching managed operation if one can be found and
	 * is available.  The operation will be called on the main thread, so this method is just a
	 * convenience for deciding if a request can be handled by a direct call Vs through the service.
	 * 
	 * If a matching operation cannot be found, the request will be routed to the service if that
	 * behavior is not disabled by magic "must_handle" extra supplied in the request intent.
	 * 
	 * @param context current context
	 * @param intent one of the types makeIntent can produce, containing intent extras already supplied
	 */
	public static void sendRequest(final Context context, final Intent intent) {
		// The registry must be touched only from the main thread. Calls from other threads are
		// posted, so they return before the request is handled.
		if (handler.getLooper().getThread() == Thread.currentThread()) {
			sendRequestFromMain(context, intent);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					sendRequestFromMain(context, intent);
				}
			});
		}
	}
	
	protected static void sendRequestFromMain(Context context, Intent intent) {
		String operationId = intent.getStringExtra(EXTRA_OPERATION_ID);
		// A missing extra counts as true, so by default a request for an unregistered operation
		// starts the service, whose onCreate registers the operations.
		boolean mustHandle = intent.getBooleanExtra(EXTRA_MUST_HANDLE, true);

		ManagedOperation operation = ManagedOperationRegistry.getInstance().get(operationId);
		// An operation that is registered but not available is dropped here even when mustHandle
		// is true. Only a missing operation starts the service.
		if (operation == null && mustHandle) {
			if (logger.isDebugEnabled()) {
				logger.debug("Operation unavailable, passing request through service: id=" + operationId);
			}
			
			context.startService(intent);
		} else if (operation != null && operation.isAvailable()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Operation available, calling directly: id=" + operationId);
			}
			
			operation.onRequest(intent);
		} else {
			// not available and not allowed to start service
			if (logger.isDebugEnabled()) {
				logger.debug("Skipped operation request: id=" + operationId);
			}
		}
	}

	///
	/// OperationMonitor
	///
	
	@Override
	public Handler getHandler() {
		return handler;
	}
	
	///
	/// Service Stuff
	///

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service runs only through start requests.
		return null;
	}

	@Override
	public void onCreate() {
		logger.debug("onCreate");
		super.onCreate();
		// Operations are registered here, before the first onStartCommand, so processIntent can
		// find them.
		createOperations();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		running = true;
		// Kept for stopSelfResult(lastStartId), which does not stop the service if a newer start
		// request has arrived since.
		lastStartId = startId;
		processIntent(intent);
		// Checked after routing, so an operation that turned busy inside onRequest keeps the
		// service in the foreground. If none is busy, the service shuts down at once.
		updateRunState(false);
		// After a kill the system restarts the service with a null intent, which processIntent
		// ignores.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		logger.debug("onDestroy");
		// Forced shutdown. It does nothing if updateRunState already shut the service down.
		updateRunState(true);
		super.onDestroy();
	}

	@Override
	public void onBusyStateChanged() {
		updateRunState(false);
	}
	
	///
	/// Implementation
	///

	/**
	 * Create any managed operations and register them.  Generally, this should be done in project
	 * layers that match the needs of the project.
	 */
	protected void createOperations() {
		for(String id : getFactory().getIds()){
			ManagedOperation operation = getFactory().create(id);
			operation.onCreate(this);
			ManagedOperationRegistry.getInstance().add(id, operation);
		}
		// Claimed after registering. Each claim returns a new value, so a newer instance makes an
		// older instance's destroyOperations a no-op.
		opOwnerId = ManagedOperationRegistry.getInstance().takeOwnership();
	}

	/**
	 * Destroy any managed operations and clear them out of the registry.
	 */
	protected void destroyOperations() {
		// another service instance may have taken ownership of the registry since
		if(opOwnerId != ManagedOperationRegistry.getInstance().getOwnerId()){
			logger.debug("Not destroying operations. This foreground service no longer owns the ManagedOperationRegistry.");
		}else{
			for(ManagedOperation operation : ManagedOperationRegistry.getInstance().getAll().values()){
				operation.onDestroy();
			}
			ManagedOperationRegistry.getInstance().removeAll();
			// Owner ids start at 1 and only grow, so -1 never matches. A second destroy call
			// leaves the registry alone.
			opOwnerId = -1;
		}
	}

	/**
	 * This method routes valid requests into the operations otherwise does nothing.
	 * 
	 * @param intent a valid request
	 */
	protected void processIntent(Intent intent) {
		// A null intent from a sticky restart, or any other action, is ignored.
		if (intent != null && ACTION_OPERATION_REQUEST.equals(intent.getAction())) {
			String operationId = intent.getStringExtra(EXTRA_OPERATION_ID);
			routeOperationRequest(operationId, intent);
		}
	}

	/**
	 * Send a request to the operation or do nothing
	 * 
	 * @param operationId
	 * @param intent
	 */
	protected void routeOperationRequest(String operationId, Intent intent) {
		ManagedOperation operation = ManagedOperationRegistry.getInstance().get(operationId);
		if (operation != null) {
			operation.onRequest(intent);
		}
		// else just ignore
	}

	/**
	 * For subclasses to consistently update the notification.
	 * 
	 * @param notification
	 */
	protected void updateNotification(Notification notification) {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		notificationManager.notify(getNotificationId(), notification);
	}

	/**
	 * Centralized method to update run time state.  The service may shut down if it has no
	 * work to do or if a forced shutdown is issued by passing in true.
	 * 
	 * @param cancel true to force a shutdown
	 */
	protected void updateRunState(boolean cancel) {
		// Both branches can run again and again. Foreground start is guarded by flags, and
		// shutdown runs only while running is true.
		if (!cancel && hasBusyOperation()) {
			startForeground();
		} else if (running) {
			if (logger.isInfoEnabled()) {
				logger.info("No more busy operations, shutting down.");
			}
			
			// Cleared first so later calls, including the forced one from onDestroy, skip the
			// shutdown.
			running = false;
			stopForeground();
			
			// Operations are destroyed last, after foreground state and the wake lock are dropped,
			// and only when the service stops or is forced down: a newer queued start request still
			// needs them.
			if (stopSelfResult(lastStartId) || cancel) {
				destroyOperations();
			}
		}
	}

	/**
	 * Returns false for an empty registry and stops at the first busy operation.
	 */
	protected boolean hasBusyOperation() {
		boolean busy = false;
		for (ManagedOperation opXfr : ManagedOperationRegistry.getInstance().getAll().values()) {
			if (opXfr.isBusy()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Foreground service has busy operation: " + opXfr.getId());
				}
					
				busy = true;
				break;
			}
		}
		return busy;
	}

	protected void startForeground() {
		acquireWakeLock();
		// The flag makes repeated calls keep one notification until stopForeground resets it.
		if (!notificationDisplayed) {
		    startForeground(getNotificationId(), getNotification());
		    notificationDisplayed = true;
		}
	}

	protected void stopForeground() {
		// true also removes the notification.
		stopForeground(true);
		notificationDisplayed = false;
		releaseWakeLock();
	}

	private void acquireWakeLock() {
		// At most one lock is held at a time. The null checks keep acquire and release paired.
		if (wakeLock == null) {
		    final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Host.getInstance().getForegroundService().getSimpleName());
		    wakeLock.acquire();

		    if (logger.isDebugEnabled()) {
		    	logger.debug("Wake lock acquired.");
		    }
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			// Cleared so the next acquire creates a fresh lock.
			wakeLock = null;

		    if (logger.isDebugEnabled()) {
		    	logger.debug("Wake lock released.");
		    }
		}
	}
	
	protected abstract ManagedOperationFactory getFactory();
	protected abstract Notification getNotification();
	protected abstract int getNotificationId();

}
