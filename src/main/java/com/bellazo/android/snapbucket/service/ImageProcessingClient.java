/*
 * Binds to ImageProcessingService and sends it one image request at a time over Messengers, then
 * reports each outcome to a single listener. Each request method checks its arguments and refuses
 * to run while closing or busy. It then stores a PendingOperation and dispatches it. If the client
 * is not yet bound, dispatching starts the bind, and onConnect sends the stored operation. Service
 * replies, send failures, operation timeouts and connect timeouts all come back as messages to
 * localHandler, which drops any message whose operation id is stale. startClose unbinds and resets
 * remote, so startConnect can be called again later.
 */
package com.bellazo.android.snapbucket.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bellazo.android.snapbucket.DeviceOrientation;
import com.bellazo.android.snapbucket.SnapbucketState;
import com.bellazo.android.snapbucket.storage.ImageStorage;
import com.bellazo.android.snapbucket.supplier.SetId;
import com.bellazo.android.snapbucket.task.ImageProcAsyncTask;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;

import org.apache.commons.lang.NullArgumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageProcessingClient
{
	private static final Logger logger = LoggerFactory.getLogger(ImageProcessingClient.class);
	
	public static final boolean REGISTER_IMAGE_ENABLED = true;
	
	public static final boolean REGISTER_IMAGE_DISABLED = false;
	
	/**
	 * 60 * 1000 = 60000 ms, so one minute. The request overloads that take no timeout use this
	 * value.
	 */
	public static final long DEFAULT_TIMEOUT = 60 * 1000L;
	
	/**
	 * 30 * 1000 = 30000 ms. startConnect() allows this long for the bind to finish.
	 */
	public static final long DEFAULT_CONNECT_TIMEOUT = 30 * 1000L;
	
	/**
	 * Local codes that localHandler posts to itself. They share the switch in IncomingHandler with
	 * ImageProcessingService.MESSAGE_OPERATION_COMPLETE, so they must not equal it.
	 */
	private static final int MESSAGE_OPERATION_TRANSMIT_FAILED = 120001;
	
	private static final int MESSAGE_OPERATION_TIMED_OUT = 120002;
	
	private static final int MESSAGE_CONNECT_TIMED_OUT = 120003;
	
	private Context context;
	
	/**
	 * The same instance is used for every bind and unbind, because unbindService only matches the
	 * connection object that was passed to bindService.
	 */
	private ImageServiceConnection serviceConnection;
	
	/**
	 * Set as replyTo on every request, so service replies arrive at IncomingHandler.
	 */
	private Messenger local;
	
	/**
	 * Non-null only between onConnect and onDisconnect. While it is null, a dispatch has to
	 * connect first.
	 */
	private Messenger remote;
	
	/**
	 * True from bindService until onConnect, the connect timeout or startClose clears it.
	 * onConnect ignores a bind that completes while this is false.
	 */
	private boolean connecting;
	
	private boolean closing;
	
	/**
	 * At most one operation at a time, and null means idle. checkBusy keeps request methods from
	 * overwriting it.
	 */
	private PendingOperation pendingOperation;
	
	private ImageProcessingListener listener;
	
	private Handler localHandler;
	
	/**
	 * Used only for the elapsed-time log lines. Bind, unbind and dispatch each reset it.
	 */
	private long operationStartTime;
	
	/**
	 * One request in flight. It holds the prebuilt Message, an id that is matched against arg1 of
	 * replies and timeout messages, its timeout, and an optional SetId for out-of-memory tracking.
	 */
	private static class PendingOperation
	{
		private String name;
		
		private int id;
		
		private boolean done;
		
		private long timeout;
		
		private Message message;
		
		private SetId setId;
		
		/**
		 * Static, so ids keep rising across all clients. The first operation gets id 1.
		 */
		private static int idCounter = 0;
		
		public PendingOperation(String name, long timeout, int messageType, ImageProcessingRequest request)
		{
			this.name = name;
			this.timeout = timeout;
			
			id = ++idCounter;
			// Created with no target handler because it goes out through remote.send. arg1 and
			// replyTo are filled in at dispatch.
			message = Message.obtain(null, messageType);
			
			// A null request, as in testMalloc, leaves the message with no data Bundle.
			if (request != null)
			{
				Bundle bundle = new Bundle(1);
				bundle.putParcelable("request", request);
				message.setData(bundle);
			}
		}
		
		public int getId()
		{
			return id;
		}
		
		public Message getMessage()
		{
			return message;
		}
		
		public String getName()
		{
			return name;
		}
		
		public long getTimeout()
		{
			return timeout;
		}
		
		public SetId getSetId()
		{
			return setId;
		}
		
		public void setSetId(SetId setId)
		{
			this.setId = setId;
		}
		
		public boolean isDone()
		{
			return done;
		}
		
		public void markDone()
		{
			// Throws on a second call, so clearPendingOperation must run exactly once for each
			// operation.
			if (done)
			{
				throw new IllegalStateException("Operation " + id + " is already marked as done");
			}
			
			done = true;
		}
	}
	
	/**
	 * Turns the platform callbacks into onConnect and onDisconnect, wrapping the service binder in
	 * a Messenger.
	 */
	private class ImageServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName ignore, IBinder binder)
		{
			onConnect(new Messenger(binder));
		}
		
		@Override
		public void onServiceDisconnected(ComponentName ignore)
		{
			onDisconnect();
		}
	}
	
	public static interface ImageProcessingListener
	{
		public void onRequestCompleted(ImageProcessingClient client, ImageProcessingResult result);
	}
	
	/**
	 * Handles service replies along with the failure and timeout messages the client posts to
	 * itself, so every change of operation state happens on this handler's thread.
	 */
	private class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// operation complete reply from the service
				case ImageProcessingService.MESSAGE_OPERATION_COMPLETE:
				{
					onOperationComplete(msg);
					break;
				}
				
				case MESSAGE_OPERATION_TRANSMIT_FAILED:
				{
					onOperationTransmitFail(msg);
					break;
				}
				
				case MESSAGE_OPERATION_TIMED_OUT:
				{
					onOperationTimeOut(msg);
					break;
				}
				
				case MESSAGE_CONNECT_TIMED_OUT:
				{
					onConnectTimeOut(msg);
					break;
				}
				
				default:
				{
					// Any other code goes to the base Handler.
					super.handleMessage(msg);
					break;
				}
			}
		}
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so the client must be built on a thread
	 * that has one. Replies and timeouts are handled on that thread.
	 */
	public ImageProcessingClient(Context context)
	{
		this.context = context;
		
		localHandler = new IncomingHandler();
		local = new Messenger(localHandler);
		
		serviceConnection = new ImageServiceConnection();
	}
	
	/**
	 * Removes this operation's timeout and drops it without telling the listener or the service. A
	 * late reply for its id then fails isRelatedToCurrentOperation and is ignored.
	 */
	public void cancelPendingOperation()
	{
		if (pendingOperation == null)
		{
			logger.warn("cancelPendingOperation: There is no pending operation");
		}
		else
		{
			logger.debug("cancelPendingOperation: Cancelling pending " + pendingOperation.name + " operation");
			
			clearPendingOperation(true);
		}
	}
	
	public void generatePreview(Uri sourceUri, Rect targetSize, String name)
	{
		generatePreview(sourceUri, targetSize, 0, name);
	}
	
	public void generatePreview(Uri sourceUri, Rect targetSize, int rotate, String name)
	{
		generatePreview(DEFAULT_TIMEOUT, sourceUri, targetSize, rotate, name);
	}
	
	/**
	 * Throws NullArgumentException for a missing URI or size, and IllegalStateException while busy
	 * or closing. name only labels the operation in logs and out-of-memory tracking.
	 */
	public void generatePreview(long timeout, Uri sourceUri, Rect targetSize, int rotate, String name)
	{
		if (sourceUri == null)
		{
			throw new NullArgumentException("sourceUri");
		}
		else if (targetSize == null)
		{
			throw new NullArgumentException("targetSize");
		}
		
		// Runs after the argument checks and before the assignment below, so an operation already
		// in flight is never replaced.
		checkBusy();
		
		pendingOperation =
			new PendingOperation("GeneratePreview(" + name + ")", timeout, ImageProcessingService.MESSAGE_GENERATE_PREVIEW, new GeneratePreviewRequest(
				sourceUri, targetSize, rotate));
		
		dispatchPendingOperation();
	}
	
	public void prepareImage(Uri sourceUri, SnapbucketState.ImageSource sourceType, Rect previewSize, DeviceOrientation captureOrientation)
	{
		prepareImage(DEFAULT_TIMEOUT, sourceUri, sourceType, previewSize, captureOrientation);
	}
	
	public void prepareImage(long timeout, Uri sourceUri, SnapbucketState.ImageSource sourceType, Rect previewSize,
		DeviceOrientation captureOrientation)
	{
		if (sourceUri == null)
		{
			throw new NullArgumentException("sourceUri");
		}
		else if (sourceType == null)
		{
			throw new NullArgumentException("sourceType");
		}
		else if (previewSize == null)
		{
			throw new NullArgumentException("previewSize");
		}
		
		checkBusy();
		
		String name = "PrepareImage(" + sourceType + ")";
		pendingOperation =
			new PendingOperation(name, timeout, ImageProcessingService.MESSAGE_PREPARE_IMAGE, new PrepareImageRequest(sourceUri, previewSize,
				sourceType, captureOrientation));
		
		dispatchPendingOperation();
	}
	
	public void processEffect(Uri previewUri, SetId setId, Rect targetSize, ImageStorage.StorageType targetStorageType, String targetFilename,
		int targetQuality, boolean targetRegister, String name)
	{
		processEffect(DEFAULT_TIMEOUT, previewUri, setId, targetSize, targetStorageType, targetFilename, targetQuality, targetRegister, name);
	}
	
	public void processEffect(long timeout, Uri sourceUri, SetId setId, Rect targetSize, ImageStorage.StorageType targetStorageType, String targetFilename,
		int targetQuality, boolean targetRegister, String name)
	{
		if (sourceUri == null)
		{
			throw new NullArgumentException("sourceUri");
		}
		else if (setId == null)
		{
			throw new NullArgumentException("set");
		}
		else if (targetSize == null)
		{
			throw new NullArgumentException("targetSize");
		}
		else if (targetStorageType == null)
		{
			throw new NullArgumentException("targetStorageType");
		}
		
		checkBusy();
		
		pendingOperation =
			new PendingOperation("ProcessEffect(" + name + ")", timeout, ImageProcessingService.MESSAGE_PROCESS_EFFECT, new ProcessEffectRequest(
				sourceUri, targetSize, setId, targetStorageType, targetFilename, targetQuality, targetRegister));
		
		// Kept so onOperationComplete can pass the SetId to out-of-memory tracking.
		pendingOperation.setSetId(setId);
		
		dispatchPendingOperation();
	}
	
	public void setImageProcessingListener(ImageProcessingListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Throws if an operation is pending. If a bind is still in progress, the bind is aborted and
	 * its timeout removed, and a late onConnect is then ignored. The platform reports no disconnect
	 * after the client's own unbind, so onDisconnect is called here and the client can connect again.
	 */
	public void startClose()
	{
		checkBusy();
		
		if (connecting)
		{
			logger.info("Connection attempt currently in progress, aborting");
			
			connecting = false;
			
			localHandler.removeMessages(MESSAGE_CONNECT_TIMED_OUT);
			
			operationStartTime = System.currentTimeMillis();
			context.unbindService(serviceConnection);
			
			closing = true;
			onDisconnect();
		}
		else if (remote == null)
		{
			logger.debug("Not busy, nothing to do");
		}
		else
		{
			logger.debug("Unbinding from service");
			operationStartTime = System.currentTimeMillis();
			context.unbindService(serviceConnection);
			
			closing = true;
			onDisconnect();
		}
	}
	
	public void startConnect()
	{
		startConnect(DEFAULT_CONNECT_TIMEOUT);
	}
	
	/**
	 * Binds with BIND_AUTO_CREATE, which starts the service if needed, and posts a connect
	 * timeout. Whichever of onConnect and onConnectTimeOut comes first while connecting is true
	 * takes effect.
	 */
	public void startConnect(long timeout)
	{
		if (closing)
		{
			throw new IllegalStateException("ImageProcessingClient is closing");
		}
		else if (connecting)
		{
			throw new IllegalStateException("Connect attempt already in progress");
		}
		
		operationStartTime = System.currentTimeMillis();
		context.bindService(ImageProcessingService.createIntent(context), serviceConnection, Context.BIND_AUTO_CREATE);
		connecting = true;
		
		Message msg = Message.obtain(localHandler, MESSAGE_CONNECT_TIMED_OUT);
		localHandler.sendMessageDelayed(msg, timeout);
	}
	
	/**
	 * Sends a message of type MESSAGE_TEST_MALLOC with no request data. Its reply or timeout
	 * follows the same path as any other operation.
	 */
	public void testMalloc(long timeout)
	{
		pendingOperation = new PendingOperation("TestMalloc", timeout, ImageProcessingService.MESSAGE_TEST_MALLOC, null);
		
		dispatchPendingOperation();
	}
	
	/**
	 * Does nothing without a listener. Every caller clears pendingOperation first, so the listener
	 * may start the next request from inside this callback.
	 */
	protected void fireRequestCompleted(ImageProcessingResult result)
	{
		if (listener != null)
		{
			listener.onRequestCompleted(this, result);
		}
	}
	
	private void checkBusy()
	{
		if (closing)
		{
			throw new IllegalStateException("ImageProcessingClient is closing");
		}
		else if (pendingOperation != null)
		{
			throw new IllegalStateException("ImageProcessingClient is busy");
		}
	}
	
	/**
	 * Needs a non-null pendingOperation. removeMessages matches the operation object itself, so
	 * only this operation's timeout is removed.
	 */
	private void clearPendingOperation(boolean removeTimeout)
	{
		if (removeTimeout)
		{
			localHandler.removeMessages(MESSAGE_OPERATION_TIMED_OUT, pendingOperation);
		}
		
		pendingOperation.markDone();
		pendingOperation = null;
	}
	
	/**
	 * Without remote, this only starts a bind (unless one is already running), and onConnect calls
	 * it again. With remote, it stamps the id and reply Messenger, posts the timeout, then sends.
	 */
	private void dispatchPendingOperation()
	{
		if (remote == null)
		{
			if (!connecting)
			{
				startConnect();
			}
		}
		else
		{
			Message msg = pendingOperation.getMessage();
			msg.arg1 = pendingOperation.getId();
			msg.replyTo = local;
			
			operationStartTime = System.currentTimeMillis();
			
			// The operation object lets clearPendingOperation remove exactly this timeout, and
			// arg1 carries the id for the staleness check.
			Message timeout = Message.obtain(localHandler, MESSAGE_OPERATION_TIMED_OUT, pendingOperation);
			timeout.arg1 = pendingOperation.getId();
			localHandler.sendMessageDelayed(timeout, pendingOperation.getTimeout());
			
			try
			{
				remote.send(msg);
				
				if (logger.isDebugEnabled())
				{
					logger.debug("Messenger.send() completed in " + (System.currentTimeMillis() - operationStartTime) + "ms");
				}
			}
			catch (RemoteException e)
			{
				logger.error("Messenger.send() failed after " + (System.currentTimeMillis() - operationStartTime) + "ms", e);
				
				// Posted instead of handled here, so the failure reaches the listener later from
				// localHandler rather than inside the caller's request method.
				Message err = Message.obtain(localHandler, MESSAGE_OPERATION_TRANSMIT_FAILED, pendingOperation);
				err.arg1 = pendingOperation.getId();
				localHandler.sendMessage(err);
			}
		}
	}
	
	/**
	 * Example: operation 3 is cancelled and operation 4 starts. A reply with arg1 = 3 then fails
	 * the id check and returns false.
	 */
	private boolean isRelatedToCurrentOperation(Message msg)
	{
		boolean ret;
		
		if (pendingOperation == null || pendingOperation.getId() != msg.arg1 || pendingOperation.isDone())
		{
			logger.warn("Received message for operation id " + msg.arg1 + ", but that operation is no longer current");
			
			ret = false;
		}
		else
		{
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * connecting is false when startClose aborted the bind or the connect timeout already fired.
	 * In that case the messenger is not kept.
	 */
	private void onConnect(Messenger remote)
	{
		if (!connecting)
		{
			logger.warn("onConnect: Connected completed, but the connect attempt has been aborted");
		}
		else
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("onConnect: Connection to remote service succeeded after " + (System.currentTimeMillis() - operationStartTime) + "ms");
			}
			
			connecting = false;
			
			localHandler.removeMessages(MESSAGE_CONNECT_TIMED_OUT);
			
			this.remote = remote;
			
			if (pendingOperation != null)
			{
				dispatchPendingOperation();
			}
		}
	}
	
	/**
	 * Unbinds and, if an operation was waiting for the bind, fails it with REMOTE_ERROR. remote
	 * stays null.
	 */
	private void onConnectTimeOut(Message msg)
	{
		logger.debug("onConnectTimeOut");
		
		if (!connecting)
		{
			logger.warn("Connect timeout message received, but no connection attempt in progress");
		}
		else
		{
			connecting = false;
			
			context.unbindService(serviceConnection);
			
			if (pendingOperation != null)
			{
				clearPendingOperation(true);
				
				ImageProcessingResult result = new ImageProcessingResult(false);
				result.setError(ImageProcAsyncTask.ProcessingError.REMOTE_ERROR);
				
				fireRequestCompleted(result);
			}
		}
	}
	
	/**
	 * Called by the platform when the service connection is lost, and by startClose. A pending
	 * operation is left in place, and its timeout still fires later.
	 */
	private void onDisconnect()
	{
		logger.debug("onDisconnect");
		
		closing = false;
		remote = null;
		
		if (logger.isDebugEnabled())
		{
			logger.debug("Connection to remote service closed in " + (System.currentTimeMillis() - operationStartTime) + "ms");
		}
	}
	
	private void onOperationComplete(Message msg)
	{
		logger.debug("onOperationComplete");
		
		if (isRelatedToCurrentOperation(msg))
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Operation " + pendingOperation.getName() + " completed in " + (System.currentTimeMillis() - operationStartTime) + "ms");
			}
			
			// Saved before clearing, because its name and SetId are needed for tracking
			// afterwards.
			PendingOperation operation = pendingOperation;
			
			clearPendingOperation(true);
			
			Bundle data = msg.getData();
			// Lets the Bundle find this app's classes when it unparcels ImageProcessingResult.
			data.setClassLoader(getClass().getClassLoader());
			
			ImageProcessingResult result = (ImageProcessingResult) data.getParcelable("result");
			
			// Only failures with OUT_OF_MEMORY are tracked. The SetId is null unless processEffect
			// set it.
			if (!result.isSuccess() && result.getError() == ImageProcAsyncTask.ProcessingError.OUT_OF_MEMORY)
			{
				SnapbucketTracking.trackOutOfMemory(operation.getName(), operation.getSetId());
			}
			
			fireRequestCompleted(result);
		}
	}
	
	private void onOperationTimeOut(Message msg)
	{
		logger.debug("onOperationTimeOut");
		
		if (isRelatedToCurrentOperation(msg))
		{
			// false because the timeout message being handled is the one that would be removed.
			clearPendingOperation(false);
			
			ImageProcessingResult result = new ImageProcessingResult(false);
			result.setError(ImageProcAsyncTask.ProcessingError.TIMED_OUT);
			
			fireRequestCompleted(result);
		}
	}
	
	private void onOperationTransmitFail(Message msg)
	{
		logger.debug("onOperationTransmitFail");
		
		if (isRelatedToCurrentOperation(msg))
		{
			clearPendingOperation(true);
			
			ImageProcessingResult result = new ImageProcessingResult(false);
			result.setError(ImageProcAsyncTask.ProcessingError.REMOTE_ERROR);
			
			fireRequestCompleted(result);
		}
	}
}
