/*
 * Polls the server until each queued upload is confirmed, running one background ConfirmUploadTask
 * per queue id. confirm records the task in mStartedConfirmationThreads and posts it to a Handler
 * on the host's main looper. Each pass of the task sleeps, re-reads the media item, builds a
 * confirmation id from it and asks the API for the upload stage. analyzeResult then reports
 * FINISHED or FAILED to the listener. On network loss the map entry is dropped and
 * AWAITING_CONFIRMATION is reported, so a later confirm can start a new task. Communication
 * failures are counted per queue id across tasks.
 */
package com.bellazo.android.commons.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.media.MediaItem;
import com.bellazo.android.commons.media.MediaItemNotFoundException;
import com.bellazo.android.commons.media.MediaStoreProvider;
import com.bellazo.android.commons.network.NetworkStatus;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.commons.utils.Utilities;
import com.bellazo.api.service.UploadProgressStrategy;
import com.bellazo.api.service.UploadProgressStrategy.Stage;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.CommunicationException;
import com.bellazo.api.service.model.User;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfirmUploadManager {
	
	private static final Logger logger = LoggerFactory.getLogger(ConfirmUploadManager.class);
	
	protected Context mContext;
	protected ContentResolver mContentResolver;
	/**
	 * Keyed by queue id. An entry means a task has been started and not yet removed. Every access
	 * synchronizes on this map, and confirmAll holds the same lock across its calls to confirm.
	 */
	protected HashMap<Long, ConfirmUploadTask> mStartedConfirmationThreads = new HashMap<Long, ConfirmUploadTask>();
	/**
	 * Counts survive the end of a task, so a task restarted after a network drop continues the
	 * same count. The count is removed on COMPLETE, FAILURE or UNKNOWN, and cancelAll clears all
	 * counts.
	 */
	protected Map<Long, Short> mCommFailures = Collections.synchronizedMap(new HashMap<Long, Short>());
	/**
	 * 30 * 1000 = 30000, which fits in a short (maximum 32767).
	 */
	protected static final short DEFAULT_CONFIRMATION_LOOPS_SLEEP = 30 * 1000;
	/**
	 * The loop test uses <=, so one task makes up to 61 polls (attempt counts 0 through 60 pass
	 * the test). That is at least about 30 minutes at the default sleep.
	 */
	protected static final short ATTEMPTS_BEFORE_FAILURE = 60;
	protected static final int COMM_EXCEPTION_RETRY_SLEEP = 60000;
	protected static final int ENCODING_RETRY_SLEEP = 60000;
	/**
	 * Retries continue while the count is below this, so the tenth failure gives up.
	 */
	protected static final short MAX_COMM_FAILURES = 10;
	private UploadListener uploadListener;
	
	public ConfirmUploadManager(Context context) {
		mContext = context;
		mContentResolver = Host.getInstance().getContentResolver();
	}
	
	/**
	 * Listener who will receive the confirmation status updates.
	 * @param uploadListener the listener
	 */
	public void setUploadListener(UploadListener uploadListener) {
		this.uploadListener = uploadListener;
	}
	
	/**
	 * The map is cleared under its lock, so a later confirm for any queue id starts a new task.
	 */
	public void cancelAll() {
		synchronized (mStartedConfirmationThreads) {
			for (ConfirmUploadTask t : mStartedConfirmationThreads.values()) {
				t.cancel(true);
			}
			mStartedConfirmationThreads.clear();
		}
		mCommFailures.clear();
	}
	
	public void confirmAll(Collection<QueueItem> queue) {
		synchronized (mStartedConfirmationThreads) {
			logger.info("Starting confirmation check for all " + queue.size() + " " + "unconfirmed items");
			
			for (QueueItem queuedVideo : queue) {
				confirm(queuedVideo);
			}
		}
	}
	
	public void confirm(QueueItem uploadData) {
		synchronized (mStartedConfirmationThreads) {
			// Ignores a queue id that already has a task, so at most one poller runs per item.
			if( ! mStartedConfirmationThreads.containsKey(uploadData.getQueueId()) ) {
				logger.info("Starting confirmation check for " + uploadData.getMediaUri());
				
				ConfirmUploadTask confirmer = new ConfirmUploadTask(uploadData);
				// The entry is stored before posting, so a second confirm for the same id made
				// right after this one is rejected.
				mStartedConfirmationThreads.put( uploadData.getQueueId(), confirmer );
				new Handler(Host.getInstance().getMainLooper()).post( confirmer );
			} else {
				logger.warn("Confirmation thread already running for: queueId= " + uploadData.getQueueId());
			}
		}
	}
	
	public class ConfirmUploadTask extends SimpleAsyncTask {
		
		private QueueItem item;
		
		public ConfirmUploadTask(QueueItem qi) {
			this.item = qi;
		}

		@Override
		protected void doInBackground() {
			
			logger.info("Starting confirmation of: " + item.getMediaUri());
			
			boolean done = false;
			boolean networkDrop = false;
			int confirmationAttempts = 0;
			long sleepTime = DEFAULT_CONFIRMATION_LOOPS_SLEEP;
			Host host = Host.getInstance();
			User user = host.getLoginManager().getUser();
			Uri mediaUri = item.getMediaUri();
			UploadProgressStrategy.Stage result;
			
			while( !done && ( confirmationAttempts <= ATTEMPTS_BEFORE_FAILURE ) ) {
				
				// When the network is down, checkNetwork has already removed the map entry.
				// networkDrop stops the cleanup after the loop from touching the map again.
				if( isCancelled() || !checkNetwork( item.getQueueId() ) ) {
					if( isCancelled() ) {
						logger.info("Stopping confirmation thread. Task canceled: queueId="+item.getQueueId());
					} else {
						logger.info("Stopping confirmation thread. Waiting for network: queueId="+item.getQueueId());
						networkDrop = true;
					}
					done = true;
					break;
				}
				
				confirmationAttempts++;
				
				logger.debug("Confirmation thread sleeping: queueId="+item.getQueueId()+", sleep="+sleepTime);
				try {
					// An interrupt only cuts the sleep short. The isCancelled check at the top of
					// the next pass decides whether to stop.
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					// Do nothing
				}
				// Resets the delay so a longer retry or encoding delay applies to one pass only.
				sleepTime = DEFAULT_CONFIRMATION_LOOPS_SLEEP;
				
				// Need to verify the media item still exists and get updated date and size (in case of transcode or local resize)
				MediaItem mediaItem;
				try {
					mediaItem = MediaStoreProvider.getMediaItem(host.getAppContext(), mediaUri);
				} catch (MediaItemNotFoundException e) {
					mediaItem = null;
				}
				if( mediaItem == null ) {
					logger.info("Missing media item, failing: queueId="+item.getQueueId());
					done = true;
					analyzeResult(Stage.FAILURE, item);
					break;
				}
				
				// Recomputed on every pass from the current uri, date and size, so a changed file
				// yields a new id.
				String confirmationId = getConfirmationId(item.getQueueId(), mediaItem.getContentUri().toString(), mediaItem.dateAdded(), mediaItem.getSizeBytes());
				UploadProgressStrategy strategy = new UploadProgressStrategy(user, confirmationId);
				// If an APIException occurs, the stage stays INVALID_STAGE. analyzeResult then
				// returns false and the next pass retries.
				result = Stage.INVALID_STAGE;
				
				try {
					host.getApiService().execute(strategy);
					result = strategy.getStage();
					logger.info("UploadProgressStrategy completed execution, API response: " +
							"queueId="+item.getQueueId()+
							", response="+strategy.getApiResponse().getResponseString());
				} catch (CommunicationException cex) {
					logger.error("CommunicationException confirming video: queueId="+item.getQueueId(), cex);
					// The failure is counted before the network check, so a failure caused by a
					// dropped connection still adds to the count.
					boolean canRetry = trackCommFailure( item.getQueueId() );
					if(!checkNetwork( item.getQueueId() )) {
						// Stop thread here, we'll be back when it is up
						logger.info("Stopping confirmation thread. Waiting for network: queueId="+item.getQueueId());
						networkDrop = true;
						done = true;
						break;
					}
					
					if( canRetry ) {
						sleepTime = COMM_EXCEPTION_RETRY_SLEEP;
					} else {
						logger.error("Too many CommunicationException errors, giving up on: queueId="+
								item.getQueueId(), cex);
						// A FAILURE stage makes analyzeResult report FAILED and end the loop.
						result = Stage.FAILURE;
					}
					
				} catch (APIException ex) {
					logger.error("Photobucket API exception", ex);
					// Ignored, the next cycle tries again
				}
				
				if( Stage.ENCODING == result ) {
					sleepTime = ENCODING_RETRY_SLEEP;
				}
				
				done = analyzeResult( result, item );
			}
			
			// Handle if retry loops are exhausted
			if( !done ) {
				handleUploadFailed(item);
				logger.warn(item.getMediaUri()+" failed to confirm, timed out: queueId="+item.getQueueId());
			}
			
			// Remove from confirming map if not waiting for network
			if( !networkDrop ) {
				synchronized (mStartedConfirmationThreads) {
					logger.debug("Removing confirmation thread (at end of AsyncTask): queueId="+item.getQueueId());
					// The entry is removed only if it is still this task. After a network drop, or
					// cancelAll followed by confirm, a newer task may hold the same queue id.
					if( mStartedConfirmationThreads.get( item.getQueueId() ) == this ) {
						mStartedConfirmationThreads.remove( item.getQueueId() );
					}
				}
			}
			
		}

		@Override
		protected void onPostExecute() {
			
		}
	}
	
	protected void handleUploadFailed(QueueItem item) {
		if (uploadListener != null) {
			uploadListener.uploadStatusUpdated(item.getQueueId(), UploadStatus.FAILED);
		}
	}
	
	/**
	 * Returns true while the count is below MAX_COMM_FAILURES. For example, calls 1 to 9 return
	 * true and call 10 returns false.
	 */
	protected boolean trackCommFailure(long queueId) {
		synchronized (mCommFailures) {
			short count = 1;
			if( mCommFailures.containsKey(queueId) ) {
				count = (short) (mCommFailures.get(queueId) + 1);
			}
			mCommFailures.put(queueId, count);
			
			logger.debug("Tracking comm failures for: queueId="+queueId+", count="+count);
			
			// true to continue
			return count < MAX_COMM_FAILURES;
		}
	}
	
	protected void forgetCommFailures(long queueId) {
		logger.debug("No longer tracking comm failures for: "+queueId);
		mCommFailures.remove(queueId);
	}
	
	/**
	 * When the network is down, this also removes the queue id's task entry and reports
	 * AWAITING_CONFIRMATION. Callers treat false as a signal to stop without cleanup.
	 */
	protected boolean checkNetwork(long queueId) {
		synchronized (mStartedConfirmationThreads) {
			boolean network = NetworkStatus.isConnected();
			if( !network ) {
				logger.debug("Network down, removing confirmation thread: queueId="+queueId);
				mStartedConfirmationThreads.remove(queueId);
				if (uploadListener != null) {
					uploadListener.uploadStatusUpdated(queueId, UploadStatus.AWAITING_CONFIRMATION);
				}
			}
			return network;
		}
	}
	
	/**
	 * Returns true only for COMPLETE, FAILURE and UNKNOWN. Other stages, such as ENCODING or
	 * INVALID_STAGE, keep the task polling.
	 */
	protected boolean analyzeResult(Stage result, QueueItem item) {
		boolean done = false;
		switch (result) {
			case COMPLETE:
				done = true;
				if (uploadListener != null) {
					uploadListener.uploadStatusUpdated(item.getQueueId(), UploadStatus.FINISHED);
				}
				forgetCommFailures( item.getQueueId() );
				break;
			case FAILURE:
			case UNKNOWN:
				done = true;
				handleUploadFailed(item);
				logger.warn(item.getMediaUri()+" failed to confirm, stage: "+result.toString());
				
				forgetCommFailures( item.getQueueId() );
				break;
			default:
				break;
		}
		
		return done;
	}
	
	/**
	 * Appends the decimal queue id to the media hash. For queueId 42 the result is the hash
	 * followed by "42".
	 */
	public static String getConfirmationId(long queueId, String location, long dateLastModified, int size) {
		String uniqueHash = Utilities.calculateUniqueMediaHash(location, dateLastModified, size);
		return uniqueHash + String.valueOf(queueId);
	}

}
