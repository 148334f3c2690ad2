package com.bellazo.android.commons.service.operation.upload;

import android.net.Uri;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.network.NetworkStatus;
import com.bellazo.android.commons.upload.UploadResult;
import com.bellazo.android.commons.upload.UploadStatus;
import com.bellazo.android.commons.upload.queue.QueueItem;
import com.bellazo.android.commons.upload.queue.UploadQueue;
import com.bellazo.android.commons.upload.queue.UploadQueueImpl;
import com.bellazo.android.commons.upload.queue.UploadQueueListener;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.model.Media;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class can be used to enqueue, manage and destroy upload queue items.
 *
 */
public class UploadQueueManager {

	private static final Logger logger = LoggerFactory.getLogger(UploadQueueManager.class);

    private UploadQueue uploadQueue;
	/**
	 * Copy-on-write, so listeners can be added or removed from any thread while a notify loop
	 * iterates a snapshot.
	 */
	private List<UploadQueueListener> listeners = new CopyOnWriteArrayList<UploadQueueListener>();
	/**
	 * Set only by onUploadStarted. It is cleared on success or final failure. While set, update
	 * and readyToSend refuse that id, and progress, success and failure events for other ids are
	 * ignored.
	 */
	private QueueItem currentQueueItem;
	/**
	 * false by default: an item whose media Uri is already queued is vetoed.
	 */
	private boolean allowDuplicates;
	private boolean deleteOnCancel = true;


    private static class SingletonHolder {
        public static final UploadQueueManager INSTANCE = new UploadQueueManager();
    }

	private UploadQueueManager(){
        uploadQueue = UploadQueueImpl.getInstance();
	}

    public static UploadQueueManager getInstance(){
        return SingletonHolder.INSTANCE;
    }

	// config methods

	/**
	 * Override default behavior of preventing duplicates from being queued.
	 * @param allowDuplicates
	 */
	public void setAllowDuplicates(boolean allowDuplicates){
		this.allowDuplicates = allowDuplicates;
	}
	
	/**
	 * Override default behavior of deleting cancelled queue items
	 * @param deleteOnCancel If true, calls to {@link cancel} will remove the queue item. If false,
	 * items are marked as cancelled. Cancelled items may be enqueued again by setting readyToSend.
	 */
	public void setDeleteOnCancel(boolean deleteOnCancel){
		this.deleteOnCancel = deleteOnCancel;
	}
	
	/**
	 * Allows the underlying queue implementation to be specified
	 * @param uploadQueue
	 */
    public void setUploadQueue(UploadQueue uploadQueue){
        this.uploadQueue = uploadQueue;
        // Checked against the new queue. The worker stops if that queue has nothing uploadable.
        checkQueueWorker();
    }

	public void addListener(UploadQueueListener listener){
	    listeners.add(listener);
	}

	public void removeListener(UploadQueueListener listener){
	    listeners.remove(listener);
	}

	/**
	 * Registers an upload queue item for upload.
	 *
	 * Adds queue item to the UploadQueue and checks whether the queue worker can run.
	 *
	 * @param queueItem
	 *            The QueueItem instance to be registered
	 * @return the Uri returned by the upload queue
	 *
	 */
	public Uri add(QueueItem queueItem) {
		// Wrapped so a single item gets the same veto and worker check as a batch.
		Collection<QueueItem> queueItems = new ArrayList<QueueItem>(1);
		queueItems.add(queueItem);
		return add(queueItems);
	}

	/**
	 * Registers an upload queue item for upload asynchronously.
	 *
	 * Adds queue item to the UploadQueue and checks whether the queue worker can run.
	 *
	 * @param queueItem
	 *            The QueueItem instance to be registered
	 *
	 */
	public void addAsync(QueueItem queueItem) {
		Collection<QueueItem> queueItems = new ArrayList<QueueItem>(1);
		queueItems.add(queueItem);
		addAsync(queueItems);
	}

	/**
     * Registers upload queue items for upload (synchronous).
     *
     * Adds queue items to the UploadQueue, then starts the queue worker if it can run
     * or stops it if not.
     *
     * @param queueItems
     *            The QueueItem instances to be registered
     * @return the Uri returned by the upload queue
     *
     */
	public Uri add(Collection<QueueItem> queueItems) {
		Uri queueItemUri = addQueueItems(queueItems);
		checkQueueWorker();
		return queueItemUri;
	}
	
	/**
     * Enqueues the queue items through an {@link EnqueueTask}.
     *
     * @param queueItems
     */
	public void addAsync(Collection<QueueItem> queueItems) {
		// Gives no Uri back. The worker check runs in onPostExecute after the items are added.
		new EnqueueTask(queueItems).run();
	}

	/**
	 * Update fields of an item in the queue.
	 * 
	 * This is mostly used to set upload settings so an update does not trigger an attempt to send.
	 * 
	 * @param queueItem
	 */
	public void update(QueueItem queueItem) {
		// Items are matched by queue id. Edits to the item being uploaded are refused and only
		// logged.
		if (currentQueueItem != null && currentQueueItem.getQueueId() == queueItem.getQueueId()) {
			if (logger.isWarnEnabled()) {
				logger.warn("Attempted to update a queue item that is already in progress: queueId=" + currentQueueItem.getQueueId());
			}
		} else {
	    	uploadQueue.update(queueItem);
		}
	}

	/**
	 * Deletes an item from the queue.
	 * 
	 * @param queueId The queue identifier
	 */
	public void delete(int queueId){
		// Unlike cancel, this neither aborts an upload in progress nor re-checks the worker.
		uploadQueue.remove(queueId);
	}
	
	/**
	 * Update the status to PENDING, marking a queue item as ready for transmission
	 * 
	 * @param queueId
	 */
	public void readyToSend(long queueId) {
	    readyToSend(queueId, null);
	}

    /**
     * Update the status to PENDING and set the album, marking a queue item as ready for transmission
     *
     * @param queueId
     */
    public void readyToSend(long queueId, String album) {
        if (currentQueueItem != null && currentQueueItem.getQueueId() == queueId) {
            if (logger.isWarnEnabled()) {
                logger.warn("Already sending that queue item: queueId=" + queueId);
            }
        } else {
            // A null album changes only the status and leaves the stored album as it is.
            if(album == null){
                uploadQueue.updateStatus(queueId, UploadStatus.PENDING);
            } else {
                uploadQueue.updateStatusAlbum(queueId, UploadStatus.PENDING, album);
            }
            // false: readiness may start the worker but never stops one that is running.
            checkQueueWorker(false);
        }
	}
	
	
	/**
	 * gets a queue item from the database by mediaUri.
	 *
	 * @param mediaUri Gallery Uri of queued media
	 *
	 * @return the item from the queue
	 *
	 */
	public QueueItem getByUri(Uri mediaUri) {
		return uploadQueue.getByUri(mediaUri);
	}

    /**
     * Gets a queue item from the database by id.
     *
     * @param id Id in Queue Database
     *
     * @return the item from the queue
     *
     */
    public QueueItem getById(long id) {
          return uploadQueue.getById(id);
    }
	
	/**
	 * Cancel an item in the upload queue.
	 * 
	 * The item specified will either be removed, or marked as cancelled. Cancelled items can be re-enqueued.
	 * If the item specified is currently being uploaded, it will be aborted.
	 * 
	 * @param queueId
	 * @param userAbort true if the cancellation is coming from the user, false for internal calls
	 */
    public void cancel(long queueId, boolean userAbort) {
    	// Aborted before the row is removed or marked. For an unknown id the abort is still issued
    	// and the queue is left unchanged.
    	UploadQueueWorker.abort(queueId, userAbort);

        QueueItem queueItem = uploadQueue.getById(queueId);
        if (queueItem != null) {
            if (deleteOnCancel) {
                uploadQueue.remove(queueItem.getQueueId());
            } else {
                uploadQueue.cancel(queueItem.getQueueId());
            }
        }
    }
    
    /**
     * Cancels all items in the queue. 
     *
     * The queue worker is stopped, then the items are removed or marked as cancelled.
     *
     * @param userAbort true if the cancellation is coming from the user, false for internal calls
     */
    public void cancelAll(final boolean userAbort) {
    	// The worker is stopped before items are removed or marked, so it does not pick one up
    	// meanwhile.
    	UploadQueueWorker.stop();

        if(deleteOnCancel){
            uploadQueue.removeAll();
        } else {
            uploadQueue.cancelAll();
        }
    }
    

	///
	/// Low level methods used by the internal queue worker.
	///
    
	/**
     * Gets the number of uploadable items, intended for use by the upload backend
     *
     * @return the number of uploadable items
     * 
     */
    int getUploadableCount() {
    	return uploadQueue.getUploadableCount();
    }
	
	/**
     * Gets the next item to be uploaded, intended for use by the upload backend
     *
     * @return the next item to be uploaded, or null if nothing is ready
     * 
     */
    QueueItem getNextUploadable() {
        QueueItem queueItem = null;

        // Null covers no user, no network and no uploadable item alike.
        if (canRunQueueWorker()) {
        	// Only items for the current username are returned.
        	queueItem = uploadQueue.getNextUploadable(Host.getInstance().getUsername());
        } else {
        	if (logger.isDebugEnabled()) {
        		logger.debug("getNextUploadable: canRunQueueWorker() returned false");
        	}
        }

        return queueItem;
    }

    /**
     * Sets the item status to uploading, updates the current queue item, and notifies listeners.
     *
     * @param queueId
     */
    void onUploadStarted(long queueId) {
    	// Only one upload is tracked. A second start while one is current is logged and ignored,
    	// and its status is left unchanged.
    	if (currentQueueItem != null) {
			if (logger.isWarnEnabled()) {
				logger.warn("Unexpected upload start notification: queueId=" + queueId);
			}
    	} else {
			// Re-read after the update so listeners get the stored UPLOADING state.
			currentQueueItem = updateStatusAndGet(queueId, UploadStatus.UPLOADING);
        	
        	if (logger.isDebugEnabled()) {
    			logger.debug("Started upload: queueId=" + queueId);
    		}

        	notifyUploadStarted(currentQueueItem);
    	}
    }

    /**
     * Records the upload progress on the current queue item and notifies listeners.
     *
     * @param queueId
     * @param uploadId
     * @param bytesSent
     * @param percentComplete
     * @param updateDb [Optional] If true, will update the database with the bytes sent value.
     */
    void onUploadProgress(long queueId, String uploadId, int bytesSent,
			int percentComplete, boolean updateDb) {
    	if (validQueueId("onUploadProgress", queueId)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Upload progress: queueId=" + queueId +
					", uploadId=" + uploadId +
					", bytesSent=" + bytesSent +
					", percentComplete=" + percentComplete);
			}

			// With false, only the in-memory item and listeners see the progress. The stored bytes
			// sent lag until a call with true.
			if(updateDb){
				uploadQueue.updateProgress(queueId, uploadId, bytesSent);
			}
			currentQueueItem.setUploadId(uploadId);
			currentQueueItem.setBytesSent(bytesSent);
			
			notifyUploadUpdate(currentQueueItem, bytesSent, percentComplete);
    	}
    }
    
    /**
     * Sets the item status to finished, updates the results fields, and notifies the listeners.
     *
     * This method requires that the queue item has uploaded successfully.
     *
     * @param queueId
     * @param media returned from server
     */
    void onUploadSuccess(long queueId, Media media) {
    	if (validQueueId("onUploadSuccess", queueId)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Upload success: queueId=" + queueId);
			}

			QueueItem queueItem = updateResultsAndGet(queueId, UploadStatus.FINISHED, media);
			// Cleared so the next onUploadStarted is accepted. Listeners get the fresh read, not
			// the old current item.
			currentQueueItem = null;

			notifyUploadSuccess(queueItem);
    	}
    }

    /**
     * Sets the item status to retrying or failed and notifies listeners of the failure.
     *
     * @param result
     * @param queueId
     * @param willRetry true if the upload will be retried
     */
    void onUploadFailed(UploadResult result, long queueId, boolean willRetry) {
    	if (validQueueId("onUploadFailed", queueId)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Upload failed: queueId=" + queueId + ", willRetry=" + willRetry);
			}
			
        	QueueItem queueItem;
        	// A retry keeps a current item with RETRYING status, so later events for this id still
        	// pass validQueueId. A new onUploadStarted for the retry is ignored. A final failure
        	// clears it.
        	if (willRetry) {
            	currentQueueItem = updateStatusAndGet(queueId, UploadStatus.RETRYING);
            	// we expect this queue item to be the currentQueueItem since the thread is being re-used
            	queueItem = currentQueueItem;
        	} else {
            	currentQueueItem = null;
        		queueItem = updateStatusAndGet(queueId, UploadStatus.FAILED);
        	}

			notifyUploadFailed(result, queueItem, willRetry);
    	}
    }

	/**
     * Inserts QueueItem instances into the UploadQueue. The caller
     * of this method is responsible for spinning up the UploadQueueWorker.
     *
     * @param queueItems
     * @return the Uri returned by the upload queue
     */
	protected Uri addQueueItems(Collection<QueueItem> queueItems) {
    	// If every item is vetoed, an empty list still goes to the queue and its Uri is returned.
    	Collection<QueueItem> finalList = new ArrayList<QueueItem>(queueItems.size());
    	for(QueueItem queueItem : queueItems){
    		if(vetoEnqueuing(queueItem.getMediaUri())){
    			if (logger.isDebugEnabled()) {
    				logger.debug("Queue item vetoed: " + queueItem.getMediaUri());
    			}
    		}else{
    			finalList.add(queueItem);
    		}
    	}
		return uploadQueue.add(finalList);
	}

	/**
	 * Override this method to perform additional checks to veto enqueuing
	 * @param mediaUri
	 * @return true if the queue item should be skipped
	 */
	protected boolean vetoEnqueuing(Uri mediaUri){
    	boolean foundDuplicate = false;
		// Only checks what is already queued. Two items with the same Uri in one batch both pass.
		if(!allowDuplicates && uploadQueue.isQueued(mediaUri)){
			foundDuplicate = true;
	    	if(logger.isErrorEnabled()){
	    		logger.error("found already queued pic: "+ mediaUri.toString());
	    	}
		}
		return foundDuplicate;
	}

    /**
     * Starts the queue worker if it can run, otherwise stops it.
     */
    private void checkQueueWorker() {
    	checkQueueWorker(true);
    }
    
    /**
     * Starts the queue worker if it can run, otherwise stops it when allowed.
     * 
     */
    private void checkQueueWorker(boolean stopIfNotApplicable) {
        if (canRunQueueWorker()) {
            // start queue worker
        	UploadQueueWorker.start();
        } else if(stopIfNotApplicable) {
            // stop running worker if no more items to upload
        	UploadQueueWorker.stop();
        } 
    }
    
    private boolean canRunQueueWorker() {
    	// Evaluated in order, so the queue is queried only when a user is set and the network can
    	// transmit.
    	return isAuthed() && NetworkStatus.canTransmit() && hasWork();
    }

    private boolean hasWork() {
    	return uploadQueue.hasUploadable();
    }
    
    private boolean isAuthed() {
    	return Host.getInstance().getUser() != null;
    }

    private void notifyUploadStarted(QueueItem queueItem) {
		for (UploadQueueListener listener : listeners) {
            listener.onUploadStarted(queueItem);
        }
    }

    private void notifyUploadUpdate(QueueItem queueItem, int bytesSent, int percentComplete) {
        for (UploadQueueListener listener : listeners) {
            listener.onUploadUpdate(queueItem, bytesSent, percentComplete);
        }
	}

	private void notifyUploadFailed(UploadResult result, QueueItem queueItem, boolean willRetry) {
		for (UploadQueueListener listener : listeners) {
            listener.onUploadFailed(result, queueItem, willRetry);
        }
	}
	
	private void notifyUploadSuccess(QueueItem queueItem) {
		for (UploadQueueListener listener : listeners) {
            listener.onUploadSuccess(queueItem);
        }
	}
    
	private QueueItem updateResultsAndGet(long queueId, UploadStatus status, Media media) {
    	uploadQueue.updateResults(queueId, status, media);
    	return uploadQueue.getById(queueId);
	}
	
	private QueueItem updateStatusAndGet(long queueId, UploadStatus status) {
		// Re-read so the returned item reflects the stored status, not the caller's copy.
		uploadQueue.updateStatus(queueId, status);
    	return uploadQueue.getById(queueId);
	}
	
	/**
	 * Tests if the specified queue id matches the current queue item.  Generates a 
	 * warning about the unexpected callback if it does not match.
	 * 
	 * @param callback
	 * @param queueId
	 * @return
	 */
	private boolean validQueueId(String callback, long queueId) {
		boolean valid = false;
    	// Matched by queue id, not by object identity.
    	if (currentQueueItem != null && currentQueueItem.getQueueId() == queueId) {
    		valid = true;
    	} else {
			if (logger.isWarnEnabled()) {
				logger.warn("Unexpected event for queue item: event=" + callback + ", queueId=" + queueId);
			}
    	}
    	
    	return valid;
	}

	protected class EnqueueTask extends SimpleAsyncTask {
		private Collection<QueueItem> queueItems;

		public EnqueueTask(Collection<QueueItem> queueItems){
			this.queueItems = queueItems;
		}

		@Override
		protected void doInBackground() {
			// The worker check is left to onPostExecute, after all items are added.
			addQueueItems(queueItems);
		}

		@Override
		protected void onPostExecute() {
			checkQueueWorker();
		}
	}
}
