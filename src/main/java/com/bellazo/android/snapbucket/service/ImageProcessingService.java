/*
 * Bound Android service that takes image-processing requests as Messages through a Messenger and
 * replies to each sender's replyTo Messenger. LocalHandler dispatches on msg.what to an on*
 * method. That method reads a Parcelable request from the Bundle under KEY_REQUEST, builds a task
 * whose overridden onPostExecute calls the matching on*Finished method, and starts it. Each
 * finished method packs a result and calls sendResponse, which sends MESSAGE_OPERATION_COMPLETE
 * with the caller's request id in arg1. Any Throwable thrown while starting a request is turned
 * into an UNEXPECTED error reply by failRequest. A static flag lets only one binding at a time
 * receive the binder.
 */
package com.bellazo.android.snapbucket.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bellazo.android.snapbucket.storage.ImageStorage;
import com.bellazo.android.snapbucket.task.GeneratePreviewTask;
import com.bellazo.android.snapbucket.task.ImageProcAsyncTask;
import com.bellazo.android.snapbucket.task.PostCaptureTask;
import com.bellazo.android.snapbucket.task.PostGallerySelectTask;
import com.bellazo.android.snapbucket.task.PrepareImageTask;
import com.bellazo.android.snapbucket.task.ProcessEffectTask2;
import com.bellazo.android.snapbucket.util.MemEater;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageProcessingService extends Service {
	private static final Logger logger = LoggerFactory.getLogger(ImageProcessingService.class);
	/**
	 * Only allow one caller to bind to the service, use this to enforce it.
	 */
	private static AtomicBoolean busy = new AtomicBoolean();
	
   /** Key for the request held in a Bundle. */
	public static final String KEY_REQUEST = "request";
    /** Key for the result held in a Bundle. */
	public static final String KEY_RESULT = "result";
	public static final String KEY_SOURCE_URI = "source_uri";
	/**
	 * Private what-code that makes the handler end the hosting process; it is kept apart from the
	 * public request codes below.
	 */
	private static final int MESSAGE_EXIT_PROCESS = 0xbc01;
	/**
	 * Request codes carried in msg.what; callers put their request id in arg1, which comes back
	 * unchanged in the reply's arg1.
	 */
	public static final int MESSAGE_PREPARE_IMAGE = 1;
    public static final int MESSAGE_GENERATE_PREVIEW = 2;
    public static final int MESSAGE_PROCESS_EFFECT = 3;
    public static final int MESSAGE_TEST_MALLOC = 4;
    public static final int MESSAGE_SYNC_REMOTE_ASSET_MANAGER = 5;
    /** Sent when an individual operation is complete. */
    public static final int MESSAGE_OPERATION_COMPLETE = 101;
    /**
     * Created with no Looper argument, so it runs on the thread that builds the service and
     * handles messages one at a time; the Messenger wraps it, and its binder is what onBind
     * returns.
     */
    private Handler localHandler = new LocalHandler();
    private Messenger incomingMessages = new Messenger(localHandler);
    private ImageStorage imageStorage;
    private long createTime;

    
    /**
     * Explicit intent naming this class, for callers that bind to the service.
     */
    public static Intent createIntent(Context ctx) {
    	return new Intent(ctx, ImageProcessingService.class);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		if (logger.isDebugEnabled()) {
			debugMemory("onCreate: " + hashCode());
		}
		this.createTime = System.currentTimeMillis();
		// One shared storage instance, handed to every task the service builds.
		this.imageStorage = ImageStorage.getInstance();
	}

	@Override
	public void onDestroy() {
		if (logger.isDebugEnabled()) {
			logger.debug("onDestroy: " + hashCode() + " Service instance was alive for " + (System.currentTimeMillis() - createTime) + "ms");
		}
		if (logger.isDebugEnabled()) {
			debugMemory("onDestroy");
		}
		super.onDestroy();
		// Released after super.onDestroy() so the instance stops holding the storage, handler and
		// messenger.
		imageStorage = null;
		localHandler = null;
		incomingMessages = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		logger.debug("onBind, thread name: " + Thread.currentThread().getName());
		IBinder result = null;
		// Only a bind that finds the flag clear gets the binder and sets the flag; while it stays
		// set, later binds get null. The flag is static, so it applies across every instance in
		// the process until onUnbind clears it.
		if (!busy.get()) {
			busy.set(true);
			result = this.incomingMessages.getBinder();
		}
		logger.debug("onBind complete");
		return result;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		logger.debug("onUnbind");
		// only allowing one connection at a time
		busy.set(false);
		return super.onUnbind(intent);
	}

	/**
	 * Logs heap use as used/total/max bytes plus two percentages, and is only called when debug
	 * logging is on.
	 */
	private void debugMemory(String title) {
		Runtime r = Runtime.getRuntime();
		long totalMem = r.totalMemory();
		long freeMemory = r.freeMemory();
		long maxMemory = r.maxMemory();
		long usedMemory = totalMem - freeMemory;

		// Example: total 64 MB, free 16 MB, max 128 MB gives used 48 MB, so percentUsed =
		// round(48/64*100) = 75 and percentAlloc = round(64/128*100) = 50.
		int percentUsed = (int) Math.round(usedMemory / (double) totalMem * 100.0);
		int percentAlloc = (int) Math.round(totalMem / (double) maxMemory * 100.0);
		
		logger.debug(title + ": " + usedMemory + "/" + totalMem + "/" + maxMemory + " " + percentUsed + "% allocated memory used, " + percentAlloc + "% max allocated");
	}

	private class LocalHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Codes not listed here go to the base Handler.
			switch (msg.what) {
		    	//  H A N D L E   W H A T 
				case MESSAGE_EXIT_PROCESS:
					// Ends the whole process at once; no reply is sent.
					android.os.Process.killProcess(android.os.Process.myPid());
					break;
		    	case MESSAGE_PREPARE_IMAGE:
		    		onPrepareImage(msg);
		    		break;
		    	case MESSAGE_GENERATE_PREVIEW:
		    		onGeneratePreview(msg);
		    		break;
		    	case MESSAGE_PROCESS_EFFECT:
		    		onProcessEffect(msg);
		    		break;
		    	case MESSAGE_TEST_MALLOC:
		    		onTestMalloc(msg);
		    		break;
		    	case MESSAGE_SYNC_REMOTE_ASSET_MANAGER:
		    		onSyncRemoteAssetManager(msg);
		    		break;
		    	default:
		    		super.handleMessage(msg);
			}
		}
	}

	/**
	 * Builds a failed result with error UNEXPECTED and sends it, so the caller still receives a
	 * reply for its request id after an exception.
	 */
	private void failRequest(Messenger replyTo, int requestId, Throwable t, String operationName, long startTime) {
		ImageProcessingResult result = new ImageProcessingResult(false);
		result.setError(ImageProcAsyncTask.ProcessingError.UNEXPECTED);
		// getMessage() can be null, in which case the reply carries a null error message.
		result.setErrorMessage(t.getMessage());
		sendResponse(replyTo, requestId, result, operationName, startTime);
		finish();
	}
	
	// Called after each operation; nothing to clean up currently.
	private void finish() {
	}

	//
	//  O P E R A T I O N   S P E C I F I C   L O G I C
	//
	private void onGeneratePreview(Message msg) {
		logger.debug("onGeneratePreview");
		final Messenger replyTo = msg.replyTo;
		final int requestId = msg.arg1;
		final long startTime = System.currentTimeMillis();
		
		try {
			Bundle data = msg.getData();
			// The Bundle needs the app's class loader to unmarshal the app's own Parcelable
			// request classes; the default loader may not find them.
			data.setClassLoader(getClassLoader());
			// If the Bundle has no request, req is null, and the NullPointerException on the next
			// line is caught below and reported as a failure.
			GeneratePreviewRequest req = data.getParcelable(KEY_REQUEST);
			
			// The anonymous subclass captures replyTo, requestId and startTime, so its completion
			// can be answered to the right caller.
			GeneratePreviewTask task = new GeneratePreviewTask(this, req.getSourceUri(), imageStorage, req.getTargetSize(), req.getRoate()) {
				@Override
				protected void onPostExecute() {
					onGeneratePreviewFinished(this, replyTo, requestId, "GeneratePreview", startTime);
				}
			};
			
			task.run();
		} catch (Throwable t) {
			failRequest(replyTo, requestId, t, "GeneratePreview", startTime);
		}
	}

	/**
	 * The source URI is always copied; on success the preview URI becomes the result URI, and on
	 * failure the task's error is reported instead.
	 */
	private void onGeneratePreviewFinished(GeneratePreviewTask task, Messenger replyTo, int requestId, String operationName, long startTime) {
		logger.debug("onGeneratePreviewFinished");
		ImageProcessingResult result = new ImageProcessingResult(task.isSuccess());
		result.setSourceUri(task.getSourceUri());
		if (task.isSuccess()) {
			result.setResultUri(task.getPreviewUri());
		} else {
			result.setError(task.getError());
		}
		sendResponse(replyTo, requestId, result, operationName, startTime);
		finish();
	}

	private void onPrepareImage(Message msg) {
		logger.debug("onPrepareImage");
		final int requestId = msg.arg1;
		final Messenger replyTo = msg.replyTo;
		final long startTime = System.currentTimeMillis();
		try {
			final Bundle data = msg.getData();
			data.setClassLoader(getClassLoader());
			PrepareImageRequest req = data.getParcelable(KEY_REQUEST);
	
			PrepareImageTask task = null;
			
			// The source type picks the task: CAMERA uses the capture task with a capture
			// orientation, and ALBUM_ROLL uses the gallery task; both report through
			// onPrepareImageFinished.
			switch (req.getSourceType()) {
			case CAMERA:
				// The fourth argument is passed as null here.
				task = new PostCaptureTask(this, req.getSourceUri(), imageStorage, null, req.getTargetSize(), req.getCaptureOrientation()) {
					@Override
					protected void onPostExecute(Void result) {
						onPrepareImageFinished(this, replyTo, requestId, "PrepareImage", startTime);
					}
				};
				break;
			case ALBUM_ROLL:
				task = new PostGallerySelectTask(this, req.getSourceUri(), imageStorage, req.getTargetSize()) {
					@Override
					protected void onPostExecute(Void result) {
						onPrepareImageFinished(this, replyTo, requestId, "PrepareImage", startTime);
					}
				};
				break;
			default:
				// Any other source type throws; the catch below turns this into an UNEXPECTED
				// failure reply.
				throw new RuntimeException("Don't know how to handle sourceType " + req.getSourceType());
			}
			
			// This operation starts its task with execute(), while the others call run();
			// completion comes through onPostExecute(Void).
			task.execute();
		} catch (Throwable t) {
			failRequest(replyTo, requestId, t, "PrepareImage", startTime);
		}
	}

	private void onPrepareImageFinished(PrepareImageTask task, Messenger replyTo, int requestId, String operationName, long startTime) {
		logger.debug("onPrepareImageFinished");
		PrepareImageResult result = new PrepareImageResult(task.isSuccess());
		// URIs are filled only on success, and a failed result carries just the task's error.
		if (task.isSuccess()) {
			result.setDisplayUri(task.getDisplaySizeUri());
			result.setResultUri(task.getOriginalFullSizeUri());
			result.setSourceUri(task.getSourceUri());
			result.setWorkingUri(task.getOriginalWorkingUri());
			
			// Camera results also carry the media store URI, and gallery results carry the
			// selected image's geo data.
			if(task instanceof PostCaptureTask) {
				result.setMediaStoreUri(task.getOriginalMediaStoreUri());
			} else if(task instanceof PostGallerySelectTask) {
				result.setGeoData(((PostGallerySelectTask) task).getGeoData());
			}
		} else {
			result.setError(task.getError());
		}
		sendResponse(replyTo, requestId, result, operationName, startTime);
		
		finish();
	}

	private void onProcessEffect(Message msg) {
		logger.debug("onProcessEffect");
		final Messenger replyTo = msg.replyTo;
		final int requestId = msg.arg1;
		final long startTime = System.currentTimeMillis();
		try {
			final Bundle data = msg.getData();
			data.setClassLoader(getClassLoader());
			ProcessEffectRequest req = data.getParcelable(KEY_REQUEST);
		
			// Request unpacking is kept here, and the task is built in processEffect.
			processEffect(req, replyTo, requestId, "ProcessEffect", startTime);
		} catch (Throwable t) {
			failRequest(replyTo, requestId, t, "ProcessEffect", startTime);
		}
	}

	private void onProcessEffectFinished(ProcessEffectTask2 task, Messenger replyTo, int requestId, String operationName, long startTime) {
		logger.debug("onProcessEffectFinisehd");
		// On success the reply carries the media URI, the result URI and the effect set, and on
		// failure only the error.
		ProcessEffectResult result = new ProcessEffectResult(task.isSuccess());
		if (task.isSuccess()) {
			result.setMediaUri(task.getMediaUri());
			result.setResultUri(task.getResultUri());
			result.setSet(task.getSet());
		} else {
			result.setError(task.getError());
		}
		sendResponse(replyTo, requestId, result, operationName, startTime);
		finish();
	}

	private void onTestMalloc(Message msg) {
		logger.debug("onTestMalloc");
		final Messenger replyTo = msg.replyTo;
		final int requestId = msg.arg1;
		final long startTime = System.currentTimeMillis();
		
		try {
			// Runs a TestMallocTask in MemEater BITMAP mode and replies when it finishes.
			TestMallocTask task = new TestMallocTask("Service", MemEater.Mode.BITMAP) {
				@Override
				protected void onPostExecute() {
					onTestMallocFinished(this, replyTo, requestId, "TestMalloc", startTime);
				}
			};
			
			task.run();
		} catch (Throwable t) {
			failRequest(replyTo, requestId, t, "TestMalloc", startTime);
		}
	}

	private void onSyncRemoteAssetManager(Message msg) {
		logger.debug("onSyncRemoteAssetManager");
		
	    final Messenger replyTo = msg.replyTo;
		final int requestId = msg.arg1;
		final long startTime = System.currentTimeMillis();
		
		try {
			// Runs the same kind of TestMallocTask as onTestMalloc, but reports under the name
			// SyncRemoteAssetManager.
			TestMallocTask task = new TestMallocTask("Service", MemEater.Mode.BITMAP) {
				@Override
				protected void onPostExecute() {
					onTestMallocFinished(this, replyTo, requestId, "SyncRemoteAssetManager", startTime);
				}
			};
			
			task.run();
		} catch (Throwable t) {
			failRequest(replyTo, requestId, t, "SyncRemoteAssetManager", startTime);
		}
	}
	
	private void onTestMallocFinished(TestMallocTask task, Messenger replyTo, int requestId, String operationName, long startTime) {
		logger.debug("onTestMallocFinished");
		// Always reports success; the task's own state is not read.
		ImageProcessingResult result = new ImageProcessingResult(true);
		sendResponse(replyTo, requestId, result, operationName, startTime);
		finish();
	}

	private void processEffect(ProcessEffectRequest req, Messenger replyTo, int requestId, String operationName, long startTime) {
		// All target settings from the request are passed straight to the task, and completion
		// goes to onProcessEffectFinished under the given operation name.
		final ProcessEffectTask2 task = new ProcessEffectTask2(this, imageStorage, 
				req.getSourceUri(), req.getSet(), 
				req.getTargetSize(), req.getTargetStorageType(), req.getTargetFilename(), req.getTargetQuality(), req.getTargetRegister()) {
			
			@Override
			protected void onPostExecute() {
				onProcessEffectFinished(this, replyTo, requestId, operationName, startTime);
			}
		};
		
		task.run();
	}
	
	//
	//  R E S P O N S E   S E N D
	//
	
	/**
	 * Sends the result back to the caller.
	 */
	private void sendResponse(Messenger replyTo, int requestId, ImageProcessingResult result, String operationName, long startTime) {
		if (logger.isDebugEnabled()) {
			logger.debug("Operation " + operationName + " " + requestId + " completed " + (result.isSuccess() ? "successfully" : "unsuccessfully") + " in " + (System.currentTimeMillis() - startTime) + "ms");
		}
		
		// Without a replyTo Messenger there is nowhere to send the result, so the outcome is only
		// logged.
		if (replyTo == null) {
			logger.error("Incoming message replyTo is null, can't send a response");
		} else {
			// Message.obtain takes the instance from the shared pool; the target Handler is null
			// because the message is delivered through replyTo.
			Message msg = Message.obtain(null, MESSAGE_OPERATION_COMPLETE);
			msg.arg1 = requestId;
			// A null result still produces a completion message with the request id but no data
			// Bundle.
			if (result != null) {
				Bundle b = new Bundle(1);
				b.putParcelable(KEY_RESULT, result);
				msg.setData(b);
			}
			
			long sendStartTime = System.currentTimeMillis();
			try {
				// A RemoteException, for example when the caller's process has gone, is logged and
				// not rethrown; the failure log reports the time since the operation began.
				replyTo.send(msg);
				if (logger.isDebugEnabled()) {
					logger.debug("Messenger.send() completed in " + (System.currentTimeMillis() - sendStartTime) + "ms");
				}
			} catch (RemoteException e) {
				logger.error("Messenger.send() failed after " + (System.currentTimeMillis() - startTime) + "ms", e);
			}
		}
	}
}
