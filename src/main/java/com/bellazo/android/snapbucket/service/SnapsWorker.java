/*
 * Runs queued snap jobs one at a time inside a foreground service, taking each snap through
 * upload, tagging, sharing and finish. The static start, stop, cancel and cancelAll methods send
 * intents tagged with a request_id, and onRequest routes them to the matching handler. Each step
 * either finishes at once and calls the next step directly, or starts async work (a delay, an
 * album check, upload-queue callbacks, a tag batch, a share task) whose completion handler
 * continues the chain. Every completion handler first checks the shared cancelPending flag; if it
 * is set, the handler clears it and skips ahead to the next snap. Every status change is written
 * through SnapsBO and reported to SnapsManager.
 */
package com.bellazo.android.snapbucket.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.activity.share.ConfigureShareActivity;
import com.bellazo.android.commons.service.ForegroundService;
import com.bellazo.android.commons.service.OperationMonitor;
import com.bellazo.android.commons.service.SimpleProgressUpdate;
import com.bellazo.android.commons.service.operation.AbstractManagedOperation;
import com.bellazo.android.commons.service.operation.upload.UploadQueueManager;
import com.bellazo.android.commons.share.SharingMechanism;
import com.bellazo.android.commons.share.SharingService;
import com.bellazo.android.commons.share.SharingServiceProvider;
import com.bellazo.android.commons.task.DelayTask;
import com.bellazo.android.commons.task.EnsureAlbumTask;
import com.bellazo.android.commons.task.MediaShareTask;
import com.bellazo.android.commons.task.share.ShareMediaPackage;
import com.bellazo.android.commons.task.share.SharePackage;
import com.bellazo.android.commons.task.share.ShareTask;
import com.bellazo.android.commons.upload.UploadResult;
import com.bellazo.android.commons.upload.UploadStatus;
import com.bellazo.android.commons.upload.queue.QueueItem;
import com.bellazo.android.commons.upload.queue.UploadQueueListener;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager;
import com.bellazo.android.snapbucket.batch.AsyncTaskBatch;
import com.bellazo.android.snapbucket.batch.AsyncTaskBatchListener;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.db.SnapsBO;
import com.bellazo.android.snapbucket.db.Tag;
import com.bellazo.android.snapbucket.share.ShareMessageBuilder;
import com.bellazo.android.snapbucket.task.MediaAddTagTask;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;
import com.bellazo.api.service.MediaShareStrategy;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.Friend;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.ShareAction;
import com.bellazo.api.service.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapsWorker extends AbstractManagedOperation implements
		UploadQueueListener {

	/**
	 * Short identifier returned by getIdShort; ID below is the name used to address this worker's
	 * intents in the foreground service.
	 */
	public static final String ID_SHORT = "SW";
	public static final String ID = SnapsWorker.class.getSimpleName();

	private static final Logger logger = LoggerFactory.getLogger(SnapsWorker.class);

	/**
	 * Pattern used by notifyProgress to label a snap that has no display text; hh is the 12-hour
	 * field and the pattern has no AM/PM marker.
	 */
	private static final String WHAT_DATE_FORMAT = "MM/dd hh:mm";
	/**
	 * Longest 'what' text shown in the progress notification. Longer text is cut to 7 characters
	 * plus "...", so "Birthday party" (14 chars) becomes "Birthda...".
	 */
	private static final int MAX_WHAT_LENGTH = 10;

	
	/**
	 * Asks the worker to begin processing. If a snap is already current, onStart ignores the
	 * request, including its delay. A positive delay runs a DelayTask before the first job starts.
	 */
	public static void start(long startDelay) {
		Intent request = ForegroundService.makeIntent(getContext(),
				getForegroundService(), ID);
		request.putExtra("request_id", REQUEST_START);
		request.putExtra(EXTRA_START_DELAY, startDelay); 
		ForegroundService.sendRequest(getContext(), request);
	}
	
	/**
	 * Stops work on the current snap without cancelling it (SnapsBO.stop with false). The
	 * must_handle extra is set only here and is not read in this class.
	 */
	public static void stop() {
		Intent request = ForegroundService.makeIntent(getContext(), 
				getForegroundService(), ID);
		request.putExtra("request_id", REQUEST_STOP);
		request.putExtra("must_handle", false);
		ForegroundService.sendRequest(getContext(), request);
	}
	
	/**
	 * The id must be positive. Integer.MAX_VALUE is the cancel-all sentinel, so a snap with that
	 * id is treated as cancel-all rather than cancelled on its own.
	 */
	public static void cancel(int id) {
		Intent request = ForegroundService.makeIntent(getContext(), 
				getForegroundService(), ID);
		request.putExtra("request_id", REQUEST_CANCEL);
		request.putExtra(EXTRA_SNAP_ID, id);
		ForegroundService.sendRequest(getContext(), request);
	}

	/**
	 * Reuses the cancel request with Integer.MAX_VALUE as the id; onCancel treats that value as
	 * "cancel the current snap and every other one".
	 */
	public static void cancelAll() {
		Intent request = ForegroundService.makeIntent(getContext(), 
				getForegroundService(), ID);
		request.putExtra("request_id", REQUEST_CANCEL);
		request.putExtra(EXTRA_SNAP_ID, Integer.MAX_VALUE);
		ForegroundService.sendRequest(getContext(), request);
	}


	/**
	 * Extra keys and request ids shared by the static senders above and onRequest; both sides must
	 * use the same strings.
	 */
	private static final String EXTRA_START_DELAY = "start_delay";
	private static final String EXTRA_SNAP_ID = "snap_id";
	private static final String REQUEST_START = "start";
	private static final String REQUEST_STOP = "stop";
	private static final String REQUEST_CANCEL = "cancel";
	
	
	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getIdShort() {
		return ID_SHORT;
	}

	/**
	 * Stays true after a stop or cancel until an async completion handler consumes cancelPending
	 * and moves on.
	 */
	@Override
	public boolean isBusy() {
		return currentSnap != null;
	}

	@Override
	public void onCreate(OperationMonitor operationMonitor) {
		// Upload-queue callbacks only reach this worker between the listener registration here and
		// its removal in onDestroy, which also checks the manager back in.
		if(logger.isDebugEnabled()) logger.debug("onCreate");
		super.onCreate(operationMonitor);
		getManager().checkOut(getContext());
		UploadQueueManager.getInstance().addListener(this);
	}

	@Override
	public void onDestroy() {
		if(logger.isDebugEnabled()) logger.debug("onDestroy");
		getManager().checkIn();
		UploadQueueManager.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onRequest(Intent request) {
		// A missing or unknown request_id falls through every branch and the request is silently
		// ignored.
		final String requestId = request.getStringExtra("request_id");
		if(logger.isDebugEnabled()) logger.debug("onRequest: " + requestId + ", thread=" + Thread.currentThread().getName());
		
		if(requestId != null) {
			if(REQUEST_START.equals(requestId)) {
				// A missing delay extra defaults to 0, which starts the job immediately.
				long startDelay = request.getLongExtra(EXTRA_START_DELAY, 0L);
				onStart(startDelay);
			}
			else if(REQUEST_STOP.equals(requestId)) {
				onStop();
			}
			else if(REQUEST_CANCEL.equals(requestId)) {
				onCancel(request);
			}
		}
	}


	/**
	 * Clears stopping so a later stop request can act again; stopping is reset only here.
	 */
	private void onStart(long startDelay) {
        if(currentSnap == null) {
        	if(logger.isDebugEnabled()) logger.debug("onStart: calling moveToNextSnap()");
        	stopping = false;
        	moveToNextSnap(startDelay);
		}
        else {
        	if(logger.isDebugEnabled()) logger.debug("onStart: Already busy, nothing to do");
        }
	}

	private void onStop() {
        // The stopping flag keeps a second stop request from issuing another SnapsBO.stop while
        // the first is still unwinding.
        if(currentSnap == null || stopping) {
        	if(logger.isDebugEnabled()) logger.debug("onStop: Not busy, nothing to do");
        }
        else {
        	if(logger.isDebugEnabled()) logger.debug("onStop: Stopping current snap job");
        	
        	stopping = true;
        	stopCurrentSnapJob();
        }
	}
	
	private void onCancel(Intent request) {
		if(logger.isDebugEnabled()) logger.debug("onCancel");
		
		boolean cancelAll = false;
		// A missing extra reads as 0 and is rejected as invalid. MAX_VALUE cancels everything, a
		// match with the current snap cancels its running tasks, and any other id is cancelled in
		// the database only.
		final int snapId = request.getIntExtra(EXTRA_SNAP_ID, 0);
		if(snapId <= 0) {
			if(logger.isErrorEnabled()) logger.error("Can't cancel snap job, invalid id: " + snapId);
		}
		else {
			cancelAll = (Integer.MAX_VALUE == snapId);

			if(cancelAll) {
				onCancelAll();
			}
			else if(currentSnap != null && currentSnap.id == snapId) {
				onCancelCurrent();
			}
			else {
				onCancelOne(snapId);
			}
		}
	}


	// Implements UploadQueueListener

	@Override
	public void onUploadFailed(UploadResult uploadResult, QueueItem item, boolean retry) {
		// pendingCancelResolved(true) consumes a pending stop or cancel and moves to the next
		// snap, so this upload result is dropped. Only a failure that will not be retried fails
		// the job.
		if(pendingCancelResolved(true)) {
			if(logger.isDebugEnabled()) logger.debug("onUploadFailed ignored due to cancellation.");
			return;
		}
		
		// Besides matching, identify swaps the callback's QueueItem into the snap, so
		// getNextUpload later sees the latest upload status.
		QueueItem queueItem = identify(item);
		
		if(queueItem == null) {
			logger.warn("Unexpected queue item failed: " + item.getQueueId());
		}
		else if(!retry) {
			if(logger.isDebugEnabled()) logger.debug("Marking job status as failed.");
			if (currentSnap != null) {
				Snap.UploadType uploadType = currentSnap.getUploadType(queueItem);
				SnapbucketTracking.trackUploadFailed(uploadResult, uploadType.toString());
			}
			fail();
		}
		else {
			if(logger.isDebugEnabled()) logger.debug("Upload failed, but waiting on retry: " + currentSnap);
		}
	}

	@Override
	public void onUploadSuccess(QueueItem item) {
		if(pendingCancelResolved(true)) {
			if(logger.isDebugEnabled()) logger.debug("onUploadSuccess ignored due to cancellation.");
			return;
		}
		
		final QueueItem queueItem = identify(item);
		
		if(queueItem == null) {
			logger.warn("Unexpected queue item finished: " + item.getQueueId());
		}
		else {
			if(logger.isInfoEnabled()) logger.info("An upload finished for snap: snap=" + currentSnap + ", uploadQueueId=" + queueItem.getQueueId());
			// Re-enters the upload step, which either hands off the remaining file or, once both
			// are done, moves on to tagging.
			doUploading();
		}
	}

	@Override
	public void onUploadStarted(QueueItem item) {
		// Progress callbacks only read cancelPending and do not consume it; only completion
		// callbacks resolve a pending cancel.
		if(!cancelPending) {
			
			final QueueItem queueItem = identify(item);
			
			if(queueItem == null) {
				logger.warn("Unexpected queue item started: " + item.getQueueId());
			}
			else {
				if(currentSnap != null) {
					Snap.UploadType uploadType = currentSnap.getUploadType(queueItem);
					SnapbucketTracking.trackUpload(uploadType.toString());
				}
				
				if(logger.isInfoEnabled()) logger.info("Upload started for: snap=" + currentSnap + ", uploadQueueId=" + item.getQueueId());
			}
		}
	}

	@Override
	public void onUploadUpdate(QueueItem item, int downloadPercent,
			int percentComplete) {
		if(!cancelPending) {
			
			final QueueItem queueItem = identify(item);
			
			if(queueItem == null) {
				logger.warn("Unexpected queue item update: " + item.getQueueId());
			}
			else {
				// Combines both files into one percentage. The reporting item adds its
				// downloadPercent value, and the other item adds its stored bytes sent. Example:
				// original size 300 with 300 sent, processed size 100 reporting 50, gives 350/400
				// = 87.5, rounded to 88.
				int bytesTotal = 0;
				int bytesSent = 0;
				if(currentSnap.originalQueueItem != null) {
					bytesTotal += currentSnap.originalQueueItem.getFileSize();
					bytesSent += (queueItem == currentSnap.originalQueueItem) ? 
							downloadPercent : currentSnap.originalQueueItem.getBytesSent();
				}
				if(currentSnap.processedQueueItem != null) {
					bytesTotal += currentSnap.processedQueueItem.getFileSize();
					bytesSent += (queueItem == currentSnap.processedQueueItem) ? 
							downloadPercent : currentSnap.processedQueueItem.getBytesSent();
				}
				// The zero check avoids dividing by zero when neither queue item is present or
				// both report size 0.
				final int percent = (bytesTotal == 0) ? 0 : (int)Math.round(((double)bytesSent / (double)bytesTotal) * 100d);
				SnapsManager.getInstance().onUploadUpdate(currentSnap, percent);
			}
		}
	}

	
    // Implements SnapsWorker
	
	private Snap currentSnap;
	/**
	 * Album path confirmed for the current snap. setCurrentSnap resets it, so each snap verifies
	 * its album again before its first upload.
	 */
	private String verifiedAlbum;
	private boolean stopping;
	/**
	 * Set when a stop or cancel has been issued for the current snap. The next completion handler
	 * that sees it clears it and moves to the next snap instead of continuing the job.
	 */
	private boolean cancelPending;
	/**
	 * Each task reference is non-null only while that task runs; its finish handler clears it, and
	 * stopActiveTasks cancels whichever are set.
	 */
	private DelayTask delayTask;
	private EnsureAlbumTask ensureAlbumTask;
	private AsyncTaskBatch<SimpleAsyncTask> tagTask;
	private ShareTask shareTask;

	
	private void setCurrentSnap(Snap snap) {
		if(logger.isDebugEnabled()) logger.debug("setCurrentSnap(): " + ((snap == null) ? "none" : "Snap " + snap.id));
		
		// Busy state is reported only on null-to-snap or snap-to-null transitions. Switching from
		// snap A straight to snap B leaves changed false and sends no notification.
		boolean changed = (this.currentSnap == null);
		currentSnap = snap;
		verifiedAlbum = null;
		changed = (changed && currentSnap != null) || (!changed && currentSnap == null);
		if(changed) {
			notifyBusyStateChanged();
		}
	}
	
	private void moveToNextSnap() {
		moveToNextSnap(0L);
	}

	private void moveToNextSnap(long startDelay) {
		// With no network or no login the current snap is released without calling onNoWorkFound.
		// The snap stays queued in the database.
		final boolean canTransmit = SnapbucketApp.canTransmit();
		final boolean isAuthed = Host.isLoggedIn();
		if(!canTransmit || !isAuthed) {
			if(logger.isDebugEnabled()) logger.debug(String.format("Can't work on snap jobs at this time: canTransmit=%1$s, isAuthed=%2$s", canTransmit, isAuthed));
			setCurrentSnap(null);
		}
		else {
			try {
				setCurrentSnap(getSnapsBO().getNextSnapJob());
			}
			catch (SnapsBO.SnapBOException e) {
		    	logger.error("Failed to obtain next snap job.", e);
		    	setCurrentSnap(null);
			}
			
	        // If fetching the next job threw, currentSnap was cleared by this call.
	        if(currentSnap == null) {
				if(logger.isDebugEnabled()) logger.debug("No work found.");
				getManager().onNoWorkFound();
	        }
	        else {
	        	if(logger.isDebugEnabled()) logger.debug("Starting work on snap: " + currentSnap);
	        	// SAVED, FAILED or a null status cannot be resumed; the manager is told no work
	        	// was done, and the worker goes idle rather than fetching another job.
	        	if(isValidJobStatus()) {
	        		startCurrentSnapJob(startDelay);
	        	}
	        	else {
	        		logger.warn("SnapsWorker does not know how to handle current job status: snapId=" + currentSnap);
	        		getManager().onNoWorkPerformed(currentSnap);
	        		setCurrentSnap(null);
	        	}
	        }
		}
	}
	
	private void notifyProgress() {
		// A failed work-count query leaves remaining at 0 so the notification still shows. Missing
		// text or status shows as "?".
		int remaining = 0;
		try {
			remaining = getSnapsBO().getWorkCount();
		} catch (SnapsBO.SnapBOException e) {
			if(logger.isErrorEnabled()) logger.error("Failed to get work count.", e);
		}
		String what = null;
		String status = null;
		
		if(currentSnap != null) {
			if(StringUtils.isNotEmpty(currentSnap.displayWhat)) {
				if(currentSnap.displayWhat.length() <= MAX_WHAT_LENGTH) {
					what = currentSnap.displayWhat;
				}
				else {
					final String ellipsis = "...";
					what = currentSnap.displayWhat.substring(0, MAX_WHAT_LENGTH - ellipsis.length());
					what += ellipsis;
				}
			}
			else if(currentSnap.captured != null) {
				SimpleDateFormat sdf = new SimpleDateFormat(WHAT_DATE_FORMAT);
				what = sdf.format(currentSnap.captured);
			}
			
			if(currentSnap.jobStatus != null) {
				status = currentSnap.jobStatus.name();
			}
		}
		
		if(what == null) {
			what = "?";
		}
		if(status == null) {
			status = "?";
		}
		
		String text = getContext().getString(R.string.service_notification_working_snap_text, Integer.valueOf(remaining), what, status);
		operationMonitor.onProgressUpdate(new SimpleProgressUpdate(0, text));
	}

	private void startCurrentSnapJob(long startDelay) {
		// A delay defers the whole job; onDelayFinished calls back here with 0. The switch resumes
		// at the persisted status, so a job stopped while TAGGING restarts at tagging. Callers
		// only get here after isValidJobStatus rules out null, since switching on a null enum
		// throws.
		if(startDelay > 0L) {
			doDelay(startDelay);
		}
		else {
			switch(currentSnap.jobStatus) {
			case PENDING:
				doPending();
				break;
			case UPLOADING:
				doUploading();
				break;
			case TAGGING:
				doTagging();
				break;
			case SHARING:
				doSharing();
				break;
			case FINISHED:
				doFinished();
				break;
			default:
				if(logger.isWarnEnabled()) logger.warn("SnapsWorker does not know how to handle current job status: snapId=" + currentSnap);
				getManager().onNoWorkPerformed(currentSnap);
				setCurrentSnap(null);
			}
		}
	}

	/**
	 * Each cancel leads to that task's finish handler, which consumes cancelPending, so the flag
	 * must be set before this runs. No upload is cancelled here; while uploading, the next upload
	 * success or failure callback resolves the pending cancel.
	 */
	private void stopActiveTasks() {
		if(delayTask != null) {
			delayTask.cancel();
			/* Execution continues in delayTask.onCancelled() */
		}
		
		if(ensureAlbumTask != null) {
			ensureAlbumTask.cancel(true);
			/* Execution continues in ensureAlbumTask.onCancelled() */
		}
		
		if(tagTask != null) {
			tagTask.cancel();
			/* Execution continues in tagTask listener's onBatchCompleted() */
		}
		
		if(shareTask != null) {
			shareTask.cancel(true);
			/* Execution continues in shareTask.onCancelled() */
		}
	}
	
	private void stopCurrentSnapJob() {
		final Snap snap = currentSnap;
		if(snap != null) {
			try {
				// The flag is set before stop and the task cancels, so any handler triggered by a
				// cancel already sees it.
				cancelPending = true;
				getSnapsBO().stop(snap, false);
				stopActiveTasks();
			}
			catch (SnapsBO.SnapBOException e) {
			    logger.error("Failed to update snap database record for stop.", e);
			}

			// Note that we do this even if the attempt to stop fails 
			updateStatus();
		}
	}
	
	/**
	 * Statuses that startCurrentSnapJob cannot resume; every other status, even one the switch
	 * lacks, passes this check.
	 */
	private boolean isValidJobStatus() {
		return !(currentSnap.jobStatus == null ||
			     currentSnap.jobStatus == Snap.JobStatus.SAVED ||
			     currentSnap.jobStatus == Snap.JobStatus.FAILED);
	}

	/**
	 * A pending job has no setup of its own and goes straight into the upload step.
	 */
	private void doPending() {
		if(logger.isDebugEnabled()) logger.debug("Preparing next snap job: " + currentSnap);
		doUploading();
	}

	private void doDelay(long millis) {
		if(logger.isDebugEnabled()) logger.debug("Delaying execution for " + millis + "ms");
		// Cancel and normal completion both go to onDelayFinished, which tells them apart only
		// through cancelPending.
		delayTask = new DelayTask(getHandler(), millis) {
			@Override
			protected void onCancelled() {
				onDelayFinished();
			}

			@Override
			protected void onPostExecute() {
				onDelayFinished();
			}
		};
		delayTask.run();
	}

	private void doEnsureAlbum(String albumToVerify) {
		final String defaultAlbum = 
			getContext().getString(R.string.preferences_default_album_path);
		// Only the default album, compared without regard to case, is created on the server if
		// missing. Any other album is assumed to exist, is marked verified, and re-enters
		// doUploading synchronously through onEnsureAlbumFinished.
		if(albumToVerify.equalsIgnoreCase(defaultAlbum)) {
			if(logger.isDebugEnabled()) logger.debug("Ensuring album " + albumToVerify + " exists");
			notifyProgress();
			ensureAlbumTask = new EnsureAlbumTask(Host.getInstance().getUser(), 
					Album.ROOT_ALBUM, Album.getNameFromPath(defaultAlbum)) {
				@Override
				protected void onCancelled() {
					onEnsureAlbumFinished(false);
				}
				@Override
				protected void onPostExecute() {
					if(isSuccess()) {
						// Stores the server's exact path as the default album preference, while
						// verifiedAlbum keeps the value the check started with.
						SnapbucketPreferenceManager.setDefaultAlbum(getExactAlbumPath());
	                    verifiedAlbum = albumToVerify;
					}
					else {
						logger.error("Unable to ensure album " + albumToVerify + " exists: " + getMessage(), getException());
					}
					onEnsureAlbumFinished(isSuccess());
				}
			};
			ensureAlbumTask.run();
		}
		else {
			if(logger.isDebugEnabled()) logger.debug("Skipping enure album step for album " + albumToVerify);
			verifiedAlbum = albumToVerify;
			onEnsureAlbumFinished(true);
		}
	}

	private void doUploading() {
		// Runs again after every upload success and after the album check, so each pass hands off
		// at most one file and then waits for the queue callbacks.
		QueueItem nextUpload = getNextUpload();
		
	    if(nextUpload == null) { /* Uploading finished */
	    	if(logger.isInfoEnabled()) logger.info("All uploads finished for snap, moving onto tagging: snap=" + currentSnap);
	    	// The upload time is kept from the first completion, so a resumed job keeps its
	    	// original timestamp. It is saved by the next updateStatus call.
	    	if(currentSnap.uploaded == null) {
	    		currentSnap.uploaded = new Date();
	    	}
	    	doTagging();
	    }
	    else {
	    	// The status is written only when it changes, so repeated passes don't rewrite the
	    	// record.
	    	if(currentSnap.jobStatus != Snap.JobStatus.UPLOADING) {
				currentSnap.jobStatus = Snap.JobStatus.UPLOADING;
				updateStatus();
	    	}
	    	
	    	final String albumToVerify = SnapbucketPreferenceManager.getDefaultAlbum();
	    	// The upload goes out only after this snap has verified its album; the queue then
	    	// reports back through onUploadSuccess or onUploadFailed.
	    	if(albumToVerify.equals(verifiedAlbum)) {
		    	if(logger.isDebugEnabled()) logger.debug("Uploading: queueId=" + nextUpload.getQueueId() + ", " + currentSnap);
	    		notifyProgress();
	    		UploadQueueManager.getInstance().readyToSend(nextUpload.getQueueId(), albumToVerify);
	    	}
	    	else {
	    		doEnsureAlbum(albumToVerify);
	    	}
	    }
	}

	private void doTagging() {
	    // Tagging is skipped entirely when no tag is left unapplied on either image.
	    if(hasTagsToApply()) {
	    	if(logger.isDebugEnabled()) logger.debug("Tagging: " + currentSnap);
	    	startTagging();
	    }
	    else {
	    	doSharing();
	    }
	}

	private void doSharing() {
	    if(logger.isDebugEnabled()) logger.debug("Sharing: " + currentSnap);
	    // A non-null shared date means sharing already completed, for example before an
	    // interruption, so the snap goes straight to finishing.
	    if(currentSnap.shared == null) {
	    	startSharing();
	    }
	    else {
	    	doFinished();
	    }
	}

	private void doFinished() {
	    if(logger.isDebugEnabled()) logger.debug("Finishing: " + currentSnap);
	    // moveToNextSnap runs inside this call, so each snap that completes without async work
	    // deepens the stack as control passes straight into the next job.
	    if(currentSnap.jobStatus != Snap.JobStatus.FINISHED) {
			currentSnap.jobStatus = Snap.JobStatus.FINISHED;
			updateStatus();
	    }
	    moveToNextSnap();
	}

	private void onEnsureAlbumFinished(boolean success) {
		if(logger.isDebugEnabled()) logger.debug("Album check finished: success=" + success);
		// The reference is cleared first so a later stopActiveTasks does not cancel a finished
		// task. A cancelled check reports false and fails the job unless a cancel is pending.
		ensureAlbumTask = null;
		if(pendingCancelResolved(true)) {
			if(logger.isDebugEnabled()) logger.debug("onEnsureAlbumFinished ignored due to cancellation.");
		}
		else if(success) {
			doUploading();
		}
		else {
			fail();
		}
	}
	
	private void onDelayFinished() {
		if(logger.isDebugEnabled()) logger.debug("Delay finished");
		
		// Cleared before the cancel check so the finished task is not cancelled again.
		delayTask = null;

		if(pendingCancelResolved(true)) {
			return;
		}

		// Network availability is checked again because it may have dropped during the delay;
		// login is not checked again. The snap is released without being failed, so it remains
		// queued.
		if(!SnapbucketApp.canTransmit()) {
			// No network: release the current snap instead of starting its job
			if(logger.isDebugEnabled()) logger.debug("onDelayFinished: No network available, stopping work on snap " + currentSnap.id);
			setCurrentSnap(null);
		}
		else {
			startCurrentSnapJob(0);
		}
	}

	private void onTaggingFinished(boolean success) {
		if(logger.isDebugEnabled()) logger.debug("Tagging finished: success=" + success);
		
		tagTask = null;
		
		if(pendingCancelResolved(true)) {
			if(logger.isDebugEnabled()) logger.debug("onTaggingFinished ignored due to cancellation.");
			return;
		}

		// Failed tags do not fail the job. They stay unapplied because updateAppliedTags runs only
		// for successful tasks.
		if(!success) {
			logger.warn("Tagging failed, but proceeding to sharing anyway");
		}

		doSharing();
	}
	
	private void onSharingFinished(boolean success, ShareTask shareTask) {
		if(logger.isDebugEnabled()) logger.debug("Sharing finished: success=" + success);
		
        boolean pendingCancel;
        
		// The parameter shadows the field, so this.shareTask clears the field while the task
		// itself is still read for failed services below.
		this.shareTask = null;
		
		// Success is saved before the cancel check, so a share that finished despite a cancel is
		// still recorded as shared and FINISHED.
		if(success) {
			currentSnap.shared = new Date();
			currentSnap.jobStatus = Snap.JobStatus.FINISHED;
			updateStatus();
		}

		pendingCancel = pendingCancelResolved(true);
		if(pendingCancel) {
			if(success) {
				if(logger.isDebugEnabled()) logger.debug("onSharingFinished happened before cancellation could complete.");
			}
			else {
				if(logger.isDebugEnabled()) logger.debug("Snap canceled during sharing step");
			}
		}
		else if(success) {
			doFinished();
		}
		else {
			// shareTask is null when startSharing found nothing to share, and that case always
			// arrives as success.
			if (shareTask != null) {
				for (SharingService s : shareTask.getFailedServices()) {
					SnapbucketTracking.trackShareFail(s.getServiceName());
				}
			}
			fail();
		}
	}
	
	private void onCancelAll() {
		// The current snap is cancelled through its async tasks first; SnapsBO.cancelAll then
		// marks the remaining snaps in the database.
		if(currentSnap != null) {
			onCancelCurrent();
		}
		
		try {
			getSnapsBO().cancelAll();
		}
		catch (SnapsBO.SnapBOException e) {
			if(logger.isErrorEnabled()) logger.error("Failed to cancel all snaps.", e);
		}
	}
	
	private void onCancelOne(int snapId) {
		try {
			// Only the database record changes here, since only the current snap has running
			// tasks.
			Snap snap = getSnapsBO().getById(snapId);
			if(SnapsBO.isCancellable(snap.jobStatus)) {
				if(logger.isDebugEnabled()) logger.debug("Cancelling non current snap: snapId=" + snapId + ", currentSnap: " + ((currentSnap == null) ? 0 : currentSnap.id));
				getSnapsBO().stop(snap, true);
			}
			else {
				if(logger.isWarnEnabled()) logger.warn("Snap not in cancellable state: snapId=" + snap.id);
			}
		}
		catch (SnapsBO.SnapBOException e) {
			if(logger.isErrorEnabled()) logger.error("Failed to cancel snap job: snapId=" + snapId, e);
		}
	}
	
	private void onCancelCurrent() {
		if(currentSnap == null) {
			if(logger.isWarnEnabled()) logger.warn("No current snap to cancel.");
		}
		else {
			try {
				if(SnapsBO.isCancellable(currentSnap.jobStatus)) {
					if(logger.isDebugEnabled()) logger.debug("Cancelling current snap: snapId=" + currentSnap.id);
					// If SnapsBO.stop throws, stopActiveTasks never runs and the catch clears the
					// flag, so the job carries on as if no cancel was sent.
					cancelPending = true;
					getSnapsBO().stop(currentSnap, true);
					stopActiveTasks();
					// Won't call moveToNextSnap() until async task chain cancels
				}
				else {
					if(logger.isWarnEnabled()) logger.warn("Snap not in cancellable state: snapId=" + currentSnap.id);
				}
			}
			catch (SnapsBO.SnapBOException e) {
				if(logger.isErrorEnabled()) logger.error("Failed to cancel snap job: snapId=" + currentSnap.id, e);
				cancelPending = false;
			}
		}
	}
	
	private boolean pendingCancelResolved(boolean behave){
		// Returns whether a cancel was pending. With behave true, it also clears the flag and
		// starts the next snap; every call here passes true.
		final boolean result = cancelPending;
		if(cancelPending && behave) {
			cancelPending = false;
			moveToNextSnap();
		}
		return result;
	}

	
	// Implements tagging
	
	private void startTagging() {
        // Builds one MediaAddTagTask per image type that still has unapplied tags, plus one
        // Facebook notification task if the snap has friend tags and has not yet been marked
        // tagged.
        tagTask = new AsyncTaskBatch<SimpleAsyncTask>();

		for(Tag.ImageType imageType : Tag.ImageType.values()) {
			List<Tag> tags = getTags(imageType);
			if(!tags.isEmpty()) {
				tagTask.addTask(createTaggingTask(imageType, tags));
			}
		}

		Set<Friend> taggedFriends = buildTaggedFriendsList();
		if(currentSnap.tagged == null && !taggedFriends.isEmpty()) {
			tagTask.addTask(buildFriendNotificationTask(taggedFriends));
		}
		
		// An empty batch finishes at once as a successful tagging step.
		if(tagTask.getSize() == 0) {
			tagTask = null;
			onTaggingFinished(true);
		}
		else {
			notifyProgress();

	    	if(currentSnap.jobStatus != Snap.JobStatus.TAGGING) {
				currentSnap.jobStatus = Snap.JobStatus.TAGGING;
				updateStatus();
	    	}

			// Captured so tag results are recorded against the snap the batch started for, even if
			// currentSnap has changed by the time a task completes.
			final Snap taggedSnap = currentSnap;
			
			tagTask.setAsyncTaskBatchListener(new AsyncTaskBatchListener<SimpleAsyncTask>() {
        		// Any failed task sets this false for the whole batch; a cancelled batch also
        		// reports failure in onBatchCompleted.
        		private boolean success = true;

        		@Override
        		public void onTaskStarted(AsyncTaskBatch<SimpleAsyncTask> batch, SimpleAsyncTask task, String progressMessage) {
        		}
        		
        		@Override
        		public void onTaskCompleted(AsyncTaskBatch<SimpleAsyncTask> batch, SimpleAsyncTask task) {
        			if(task instanceof MediaAddTagTask) {
        				onAddTagCompleted(batch, (MediaAddTagTask)task);
        			}
        			else if(task instanceof MediaShareTask) {
        				onMediaShareCompleted(batch, (MediaShareTask)task);
        			}
        		}

        		private void onAddTagCompleted(AsyncTaskBatch<SimpleAsyncTask> batch, MediaAddTagTask addTag) {
        			if(addTag.isSuccess()) {
        				try {
        					if(taggedSnap != currentSnap) {
        						logger.warn("TagTask.onAddTagCompleted: taggedSnap != currentSnap");
        					}
        					getSnapsBO().updateAppliedTags(taggedSnap, addTag.getImageType(), addTag.getSnapbucketTags());
        				}
        				catch (SnapsBO.SnapBOException e) {
        					if(logger.isErrorEnabled()) logger.error("Failed to update applied tags: " + currentSnap);
        				}
        			}
        			else {
        				success = false;
        			}
        		}
        		
        		private void onMediaShareCompleted(AsyncTaskBatch<SimpleAsyncTask> batch, MediaShareTask mediaShare) {
        			if(mediaShare.isSuccess()) {
                    	logger.debug("TagTask.onMediaShareCompleted: Finished notifying tagged friends.");
        				// The tagged date stops startTagging from sending the friend notification
        				// again if the job resumes.
        				currentSnap.tagged = new Date();
        				updateStatus();
        			}
        			else {
        				success = false;
        			}
        		}

        		@Override
        		public void onBatchCompleted(AsyncTaskBatch<SimpleAsyncTask> batch) {
            		tagTask = null;
            		// A cancelled batch reports false here, and onTaggingFinished then consumes
            		// the pending cancel.
            		onTaggingFinished(success && !batch.isCancelled());
            	}
			});
			
			tagTask.start();
		}
	}

	private Set<Friend> buildTaggedFriendsList() {
		// One Friend per WHO_FACEBOOK tag, with the tag data as the friend id; other tag types are
		// ignored.
		Set<Friend> taggedFriends = new HashSet<Friend>();

		for(Tag tag : currentSnap.tags) {
			if(tag.getSBType() == Tag.SBType.WHO_FACEBOOK) {
				Friend taggedFriend = new Friend();
				taggedFriend.setService(SharingService.FACEBOOK.getServiceName());
				taggedFriend.setId(tag.tagData);
		    	taggedFriends.add(taggedFriend);
			}
		}
		
		return taggedFriends;
	}
	
	private MediaShareTask buildFriendNotificationTask(Set<Friend> taggedFriends) {
		String actionTitle = Host.getString(R.string.tag_notification_action_title);
    	String actionUrl = Host.getString(R.string.tag_notification_action_url);
    	// The processed image's PB URL serves as both the media browse URL and the link URL. The
    	// caption is displayWhere, and the link name falls back to a default string when
    	// displayWhat is empty.
    	String mediaUrl = currentSnap.processedQueueItem.getPbUrl();
    	String shareMessage = Host.getString(R.string.tag_notification_message, SharingService.FACEBOOK.getAccountName()); 
    	String shareCaption = currentSnap.displayWhere;
    	String shareLinkName;
    	if(StringUtils.isNotEmpty(currentSnap.displayWhat)) {
    		shareLinkName = currentSnap.displayWhat;
    	}
    	else {
    		shareLinkName = Host.getString(R.string.tag_notification_link_name_default);
    	}
    	List<String> services = new ArrayList<String>(1);
    	services.add(SharingService.FACEBOOK.getServiceName());
    	List<ShareAction> actions = new ArrayList<ShareAction>(1);
    	actions.add(new ShareAction(actionTitle, actionUrl));
    	
    	MediaShareStrategy shareStrategy;
    	
    	Media media = new Media();
    	media.setBrowseUrl(mediaUrl);
    	shareStrategy = new MediaShareStrategy(Host.getInstance().getUser(), media, shareMessage);
    	shareStrategy.setFriends(taggedFriends);
    	shareStrategy.setLinkName(shareLinkName);
    	shareStrategy.setLinkUrl(mediaUrl);
    	shareStrategy.setCaption(shareCaption);
    	shareStrategy.addServices(services);
    	shareStrategy.setActions(actions);
    	
    	return new MediaShareTask(Host.getInstance().getUser(), shareStrategy);
	}
	
	private MediaAddTagTask createTaggingTask(Tag.ImageType imageType, Collection<Tag> tags) {
		final Media media = new Media();
		// Only Original and Processed set a browse URL. Any other image type reaches the default
		// branch and gets a Media with no URL.
		switch(imageType) {
		case Original:
			media.setBrowseUrl(currentSnap.originalQueueItem.getPbUrl());
			break;
		case Processed:
			media.setBrowseUrl(currentSnap.processedQueueItem.getPbUrl());
			break;
		default:
		}
        return new MediaAddTagTask(Host.getInstance().getUser(), media, tags, imageType);
	}
	

	// Implements sharing
	
	private void startSharing() {
	    User user = Host.getInstance().getUser();
	    Collection<SharingService> services = getSharingServices(user);
	    // With nothing left to share, the step counts as successful and the job finishes without a
	    // share task.
	    if(services.isEmpty()) {
	    	onSharingFinished(true, null);
	    }
	    else {
	    	if(currentSnap.jobStatus != Snap.JobStatus.SHARING) {
				currentSnap.jobStatus = Snap.JobStatus.SHARING;
				updateStatus();
			}
			notifyProgress();
			performShare(user, services);
	    }
	}

	private void performShare(User user, Collection<SharingService> shareTo) {
		// Each share is tracked before the task runs, so tracking counts attempts, not successes.
		for (SharingService service : shareTo) {
			SnapbucketTracking.trackShare(service.getServiceName());
		}

		// Use the processed image's link for sharing
    	Media media = new Media();
    	media.setBrowseUrl(currentSnap.processedQueueItem.getPbUrl());
		
		Context context = getContext();

		final String linkName;
		final String shareMessage = ShareMessageBuilder.buildService(context, true, currentSnap.displayWhat, currentSnap.displayWhere);
		if(StringUtils.isNotEmpty(currentSnap.displayWhat)) {
    		linkName = currentSnap.displayWhat;
    	}
		else {
    		linkName = Host.getString(R.string.tag_notification_link_name_default);
		}
		Set<SharePackage> packages = new HashSet<SharePackage>();
		SharePackage pkg = new ShareMediaPackage(user, shareMessage, media, linkName);
	    pkg.addAction(context.getString(R.string.share_action_name), 
	    		      context.getString(R.string.share_action_url));
	    packages.add(pkg);

        shareTask = new ShareTask(packages, shareTo) {
        	@Override
        	protected void onCancelled() {
        		onSharingFinished(false, this);
        	}
        	
			@Override
			protected void onPostExecute() {
        		// commitShares runs before onSharingFinished, so services that succeeded are saved
        		// as applied even if others failed. A later attempt then shares only the rest.
        		shareTask = null;
        		commitShares(this);
        		// Success requires at least one success and no failed service; a partial share
        		// fails the job.
        		onSharingFinished(hadSomeSuccesses() && getFailedServices().isEmpty(), this);
			}
        };
        shareTask.run();
	}
	
	private void commitShares(ShareTask shareTask) {
		Collection<SharingService> services = shareTask.getSharingServices();
		Collection<SharingService> failed = shareTask.getFailedServices();
		Collection<String> applied = currentSnap.getSharingServicesApplied();
		
		int successCount = 0;
        // Every service of the task that is not in the failed set is added to the snap's applied
        // names; the snap is saved only if at least one service succeeded.
        for(SharingService service : services) {
        	if(failed.contains(service)) {
        		logger.warn("Sharing service " + service.getServiceName() + " failed");
        	}
        	else {
        		applied.add(service.getServiceName());
        		successCount++;
        	}
        }

        notifyLostSocialConnections(failed);
        
        if(successCount > 0) {
        	currentSnap.setSharingServicesApplied(applied);
        	updateStatus();
        }
	}
	
	private Collection<SharingService> getSharingServices(User user) {
        SharingServiceProvider ssp = SharingServiceProvider.getInstance(
        		getContext(), user);
        // Only configured services count. A selected service that is no longer configured is left
        // out of confirmed and dropped from the snap. NATIVE is marked applied without being
        // shared. Example: selected {A, B, NATIVE}, configured {A, NATIVE}, nothing applied gives
        // toShare [A], applied {NATIVE} and confirmed {A, NATIVE}.
        Collection<SharingService> configuredServices = ssp.getConfiguredServices();
        Collection<String> selected = currentSnap.getSharingServices();
        Collection<String> applied = currentSnap.getSharingServicesApplied();
        Collection<String> confirmed = new ArrayList<String>(selected.size());
        ArrayList<SharingService> toShare = new ArrayList<SharingService>(selected.size());
        
        for(SharingService service : configuredServices) {
        	String serviceName = service.getServiceName();
        	if(selected.contains(serviceName)) {
            	if(applied.contains(serviceName)) {
            		confirmed.add(serviceName);
            	}
            	else {
            		if(service == SharingService.NATIVE) {
            			applied.add(serviceName);
            		}
            		else {
            			toShare.add(service);
            		}
            		confirmed.add(serviceName);
            	}
        	}
        }
        
        // Save modifications to the confirmed and applied lists
        currentSnap.setSharingServices(confirmed);
        currentSnap.setSharingServicesApplied(applied);
        // The trimmed lists are saved even when nothing is left to share.
        updateStatus();
        
        return toShare;
	}
	
	private void notifyLostSocialConnections(Collection<SharingService> failedServices) {
		Context ctx = Host.getInstance().getAppContext();
		User user = Host.getInstance().getUser();
		SharingServiceProvider ssp = SharingServiceProvider.getInstance(ctx, user);
		
		// A notification is raised for each failed API-mechanism service, but only while the
		// Facebook connection is reported as disconnected.
		for (SharingService ss : failedServices) {
			if (ss.getSharingMechanism() == SharingMechanism.API && 
					!ssp.isConnected(SharingService.FACEBOOK)) {
				notifyLostSocialConnection(ss);
			}
		}
	}
	
	private void notifyLostSocialConnection(SharingService ss) {
		String snm = ss.getServiceName();
		String fnm = ss.getFriendlyName();
		
		Context ctx = SnapbucketApp.getInstance();
		Intent cfg = ConfigureShareActivity.makeIntent(ctx, snm, true);
		// Tapping the notification opens ConfigureShareActivity for this service. Notification id
		// 0 means each new notice replaces the previous one, and FLAG_AUTO_CANCEL removes it once
		// tapped.
		PendingIntent act = PendingIntent.getActivity(ctx, 0, cfg, 0);
		
		String title = ctx.getString(R.string.service_notification_social_conn_lost_title, fnm);
		String detail = ctx.getString(R.string.service_notification_social_conn_lost_message);
		
		Notification ntf = new Notification(R.drawable.icon, title, 
				System.currentTimeMillis());
		ntf.setLatestEventInfo(ctx, title, detail, act);
		ntf.flags |= Notification.FLAG_AUTO_CANCEL;
		
		NotificationManager nm = (NotificationManager)ctx.getSystemService(
				Context.NOTIFICATION_SERVICE);
		nm.notify(0, ntf);
	}

	
	// Misc internal helper methods

	private void fail() {
		// Marks the current snap failed and notifies the manager only if the database write
		// succeeded. The worker moves to the next snap either way.
		boolean updated = false;
	    try {
	    	getSnapsBO().fail(currentSnap);
	    	updated = true;
	    }
	    catch (SnapsBO.SnapBOException e) {
	    	if(logger.isErrorEnabled()) logger.error("Failed to mark snap job as failed: " + currentSnap);
	    }
	    if(updated) {
	    	SnapsManager.getInstance().onStatusUpdate(currentSnap);
	    }
		moveToNextSnap();
	}
	
	private boolean updateStatus() {
		// Saves the current snap and tells SnapsManager only on success. A failed save is logged,
		// and the in-memory snap keeps the change.
		boolean saved = false;
		
		try {
			getSnapsBO().update(currentSnap);
			saved = true;
		}
		catch (SnapsBO.SnapBOException e) {
			if(logger.isErrorEnabled()) logger.error("Failed to change snap status: " + currentSnap, e);
		}
		
		if(saved) {
			SnapsManager.getInstance().onStatusUpdate(currentSnap);
		}
		
		return saved;
	}
	
    private SnapsManager getManager() {
        return SnapsManager.getInstance();
    }
    
	private SnapsBO getSnapsBO() {
		return getManager().getSnapsBO();
	}
	
	/**
	 * Uses the data currently stored with the current snap job to find the next UploadQueueItem to upload.
	 * @return The QueueItem to upload or null if the work is finished.
	 */
	private QueueItem getNextUpload() {
	    // Assumes both queue items are set. The original goes first when original upload is
	    // enabled and it is unfinished; otherwise the unfinished processed image goes next. When
	    // original upload is disabled, the original is never picked.
	    QueueItem nextUpload = null;
	    
	    boolean priFinished = currentSnap.originalQueueItem.getUploadStatus() == UploadStatus.FINISHED;
	    boolean internalFinished = currentSnap.processedQueueItem.getUploadStatus() == UploadStatus.FINISHED;
	    
	    if (SnapbucketPreferenceManager.isUploadOriginalEnabled() && !priFinished) {
	    	logger.debug("Original image selected for next upload");
	        nextUpload = currentSnap.originalQueueItem;
	    }
	    else if (!internalFinished) {
	    	logger.debug("Processed image selected for next upload");
	        nextUpload = currentSnap.processedQueueItem;
	    }
	    
	    return nextUpload;
	}
	
	private QueueItem identify(QueueItem item) {
		// Both checks run, so an item whose queue id matches both slots replaces both references.
		// Null means the item does not belong to the current snap, or there is no current snap.
		QueueItem result = null;
		
		if(currentSnap != null) {
			if(currentSnap.originalQueueId == item.getQueueId()) {
				currentSnap.originalQueueItem = item;
				result = item;
			}
			if(currentSnap.processedQueueId == item.getQueueId()) {
				currentSnap.processedQueueItem = item;
				result = item;
			}
		}
		
		return result;
	}
	
	private List<Tag> getTags(Tag.ImageType imageType) {
		final List<Tag> tags;
		// Processed-image tags are skipped for an original-only snap. Tags whose flag says they do
		// not apply to this image type, or are already applied to it, are left out.
		if(imageType == Tag.ImageType.Original || 
		  (imageType == Tag.ImageType.Processed && !currentSnap.isOriginalOnly())) {
			tags = new ArrayList<Tag>(currentSnap.tags.size());
			for(Tag tag : currentSnap.tags) {
				if(tag.getAppliesTo(imageType.flagValue())) {
					if(tag.getAppliedTo(imageType.flagValue())) {
						if(logger.isDebugEnabled()) logger.debug("Skipping tag (" + tag.toStringShort() + ") since it's already been applied to the " + imageType + " image");
					}
					else {
						if(logger.isDebugEnabled()) logger.debug("Including tag (" + tag.toStringShort() + ") since it applies to the " + imageType + " image");
						tags.add(tag);
					}
				}
				else {
					if(logger.isDebugEnabled()) logger.debug("Skipping tag (" + tag.toStringShort() + ") since it does not apply to the " + imageType + " image");
				}
			}
		}
		else {
			tags = Collections.emptyList();
		}
		return tags;
	}

	private boolean hasTagsToApply() {
		// Stops at the first image type with any unapplied tag; it uses the same filter as
		// startTagging, so both agree on whether tagging is needed.
		boolean hasTags = false;
		for(Tag.ImageType imageType : Tag.ImageType.values()) {
			if(!getTags(imageType).isEmpty()) {
				hasTags = true;
				break;
			}
		}
		return hasTags;
	}
	
}
