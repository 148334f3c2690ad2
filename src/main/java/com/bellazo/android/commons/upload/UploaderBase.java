/*
 * Holds the single-slot state a worker thread runs on: run() loops on waitForWork, which sleeps on
 * waitCondition until upload() fills the slot and sets busy, then calls the subclass's doUpload.
 * The fields busy, upload, delayInMillis and apiExecutor are changed under uploadLock, and upload,
 * abort and shutDown signal waitCondition to wake either the idle wait or the delay wait. A
 * subclass is expected to call delay, then checkAbort with its executor before running it, then
 * clearApiExecutor, and finally reset; abort and shutDown cancel a running request through the
 * registered executor. Listener callbacks are made outside the lock and are skipped once run is
 * false.
 */
package com.bellazo.android.commons.upload;

import android.content.Context;
import android.text.TextUtils;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.R;
import com.bellazo.android.commons.api.ApiExecuteRunnable;
import com.bellazo.android.commons.media.MediaItem;
import com.bellazo.android.commons.media.MediaItemNotFoundException;
import com.bellazo.android.commons.media.MediaStoreProvider;
import com.bellazo.android.commons.upload.queue.QueueItem;
import com.bellazo.android.commons.utils.Utilities;
import com.bellazo.api.core.FileUploadProgressEvent;
import com.bellazo.api.service.exception.AuthenticationException;
import com.bellazo.api.service.exception.CommunicationException;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

/**
 * User upload engine that services submit upload requests to.
 * Handles upload request logic, processes one at a time.
 */
public abstract class UploaderBase implements Runnable {

    /**
     * Cleared by shutDown; it ends the worker loop and silences all listener callbacks.
     */
    private boolean run = true;
    /**
     * Set when upload() accepts an item and cleared by reset(); while it is set, further upload()
     * calls are refused.
     */
    private boolean busy;
    /**
     * The item being processed; checkAbort compares it by identity, not by queue ID.
     */
    private QueueItem upload;
    /**
     * Consumed by delay() and zeroed by reset().
     */
    private long delayInMillis;
    
    private UploadListener uploadListener;
    
    private ReentrantLock uploadLock = new ReentrantLock();
    private Condition waitCondition = uploadLock.newCondition();
    
    /**
     * The running request's executor, registered by checkAbort so that abort can cancel it.
     */
    private ApiExecuteRunnable<?> apiExecutor;
    
    protected Context context;
    
    public UploaderBase(Context context) {
        this.context = context;
    }
    
    /**
     * Concatenates the hash of URI, date added and size with the decimal queue ID, for example the
     * hash followed by "7" for queue ID 7.
     */
    public static String getConfirmationId(long queueId, String mediaUri, long dateAdded, int size) {
        String uniqueHash = Utilities.calculateUniqueMediaHash(mediaUri, dateAdded, size);
        return uniqueHash + String.valueOf(queueId);
    }
    
    @Override
    public void run() {
        getLogger().debug("Uploader started.");
        while (run) {
            if (waitForWork()) {
                getLogger().debug("Processing new upload.");
                doUpload();
            }
        }
        run = false;
        getLogger().debug("Uploader exiting.");
    }

    /**
     * Queue upload request.
     * @param upload the upload request
     * @return true if upload request was queued, false if unprocessed
     */
    public boolean upload(QueueItem upload) {
        // A zero delay makes delay() skip its timed wait.
        return upload(upload, 0);
    }

    /**
     * Queue upload request.
     * @param upload the upload request
     * @param delayInMillis time to delay upload call in milliseconds
     * @return true if upload request was queued, false if unprocessed
     */
    public boolean upload(QueueItem upload, long delayInMillis) {

        if (getLogger().isDebugEnabled()) {
            getLogger().debug("upload: username=" + upload.getUsername() +
                    ", media=" + upload.getMediaUri() + ", albumPath=" + upload.getAlbum() +
                    ", delay=" + delayInMillis);
        }

        boolean success = false;

        uploadLock.lock();
        try {
            // There is only one slot and no queueing here, so a caller that gets false must
            // resubmit later.
            if (!busy) {
                busy = true;
                this.upload = upload;
                this.delayInMillis = delayInMillis;
                // Wakes the worker if it is idle in waitForWork.
                waitCondition.signal();
                success = true;
            } else {
                getLogger().warn("Upload called while busy.");
            }
        } finally {
            uploadLock.unlock();
        }

        return success;
    }

    /**
     * Listener who will receive all result callbacks.
     * @param uploadListener the listener
     */
    public void setUploadListener(UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    /**
     * Shutdown this Uploader's threads. If the engine is currently busy,
     * the active upload will be aborted.
     */
    public void shutDown() {
        getLogger().debug("shutDown");

        // setting this flag not strictly necessary, but
        // will speed response if engine is busy
        run = false;

        uploadLock.lock();
        try {
            // When busy, the current item is aborted; otherwise the signal wakes an idle worker,
            // which sees run false and leaves its loop.
            if (busy) {
                // With no item held, -1 is passed, and abort's queue-ID check is skipped because
                // it applies only when an item is held.
                long uploadId = upload != null ? upload.getQueueId() : -1;
                abort(uploadId, true);
            } else {
                waitCondition.signal();
            }
        } finally {
            uploadLock.unlock();
        }
    }

    /**
     * Abort specified upload. Will not abort non-active or inactive uploads.
     * @param queueId the upload request queue ID
     * @param userAbort true if this abort is due to user-action, false otherwise;
     * only logged
     */
    public void abort(long queueId, boolean userAbort) {
        getLogger().debug("abort: queueId=" + queueId + ", userAbort=" + userAbort);
        uploadLock.lock();
        try {
            if (!busy) {
                getLogger().warn("Not busy, nothing to abort: queueId=" + queueId);
                return;
            }

            // Only the current item can be aborted; a mismatched ID is logged and ignored.
            if (upload != null && upload.getQueueId() != queueId) {
                getLogger().warn("Abort called against inactive upload: abortQueueId=" +
                        queueId + ", currentQueueId=" + upload.getQueueId());
                return;
            }

            // capture the executor before reset() clears it
            ApiExecuteRunnable<?> apiExecutor = this.apiExecutor;

            // Clearing upload first makes a later checkAbort in doUpload throw, and leaves
            // clearApiExecutor with nothing to clear.
            reset();

            if (apiExecutor != null) {
                // handleException maps this exception type to ABORTED.
                apiExecutor.abort(new ItemAbortedException());
            }

            // Wakes a worker waiting in delay(), which then finds busy false and returns null.
            waitCondition.signal();
            getLogger().warn("Aborted: queueId=" + queueId);
        } finally {
            uploadLock.unlock();
        }
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isRunning() {
        return run;
    }

    /**
     * After a wake it returns run rather than busy, so a wake without work still calls doUpload,
     * whose delay() then returns null and ends the attempt; an interrupt is logged and treated as
     * a wake.
     */
    private boolean waitForWork() {

        uploadLock.lock();
        try {
            if (busy) {
                getLogger().debug("Not waiting, work available now.");
                return true;
            }

            if (!run) {
                return false;
            }

            getLogger().debug("Waiting for more work...");
            try {
                waitCondition.await();
                getLogger().debug("Signal for more work received.");
            } catch (InterruptedException e) {
                getLogger().warn("Interrupted while waiting for work.", e);
            }

            return run;
        } finally {
            uploadLock.unlock();
        }
    }

    /**
     * Called both at the end of doUpload and by abort, after which upload() can accept a new item.
     */
    protected void reset() {
        uploadLock.lock();
        try {
            busy = false;
            upload = null;
            delayInMillis = 0;
            apiExecutor = null;
            getLogger().debug("State reset.");
        } finally {
            uploadLock.unlock();
        }
    }
    /**
     * Same forwarding as notifyUploadProgressUpdate, so progress is dropped once no item is held.
     */
    public void fileUploadProgressUpdate(FileUploadProgressEvent event) {
        notifyUploadProgressUpdate(event);
    }

    protected abstract void doUpload();
    
    protected abstract Logger getLogger();
    
    /**
     * If abort or reset has replaced or cleared the held item since delay(), the executor is not
     * registered and the item counts as aborted.
     */
    protected void checkAbort(QueueItem item, ApiExecuteRunnable<?> apiExecutor)
            throws ItemAbortedException {
        boolean aborted = false;
        uploadLock.lock();
        try {
            if (item == upload) {
                this.apiExecutor = apiExecutor;
            } else {
                aborted = true;
            }
        } finally {
            uploadLock.unlock();
        }

        if (aborted) {
            throw new ItemAbortedException();
        }
    }
    
    protected void clearApiExecutor(ApiExecuteRunnable<?> apiExecutor) {
        uploadLock.lock();
        try {
            if (apiExecutor != this.apiExecutor) {
                // either Uploader was shutdown & reset was called,
                // or a new upload has started & checkAbort was called,
                // this method should not be clearing the ref
                return;
            }
            this.apiExecutor = null;
        } finally {
            uploadLock.unlock();
        }
    }
    
    /**
     * The wait is timed but can end early: with a 5000 ms delay and an abort after 1000 ms, the
     * signal wakes it, busy is false, and null is returned. An interrupt is logged and ends the
     * wait.
     */
    protected QueueItem delay() throws AuthenticationException, MediaItemNotFoundException {
               
        // allowing upload delay, only return null if aborted or shut down
        uploadLock.lock();
        try {
            if (delayInMillis > 0) {
                try {
                    getLogger().info("Delaying upload by: milliseconds=" + delayInMillis);
                    waitCondition.await(delayInMillis, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    getLogger().warn("Interrupted while delaying upload.", e);
                }
            }

            // An item is released only if it is still held and the uploader is still running.
            return busy && run ? upload : null;
        } finally {
            uploadLock.unlock();
        }
    }
    
    protected void notifyUploadStarted(long queueId) {
        
        // Copying the field to a local means the null check and the call both see the same
        // listener.
        final UploadListener listener = this.uploadListener;
        
        if (run && listener != null) {
            listener.onUploadStarted(queueId);
        }
    }
    
    protected void notifyUploadProgressUpdate(FileUploadProgressEvent event) {
        final UploadListener listener = this.uploadListener;
        
        // Null after reset, so progress that arrives after an abort is not reported.
        final QueueItem item = this.upload;
        
        if (run && listener != null && item != null) {
            listener.onUploadProgress(item.getQueueId(), event);
        }       
    }
    
    protected void notifyUploadResult(long queueId, UploadResult result, Media media, String confirmationId) {
        
        final UploadListener listener = this.uploadListener;
        
        if (run && listener != null) {
            listener.onUploadCompleted(queueId, result, media, confirmationId);
        }   
    }

    
    /**
     * Exceptions of any other type, such as FileNotFoundException or MediaItemNotFoundException,
     * become GENERAL_FAILURE.
     */
    protected UploadResult handleException(long queueId, Exception e) {
        UploadResult result;
        if (e instanceof AuthenticationException) {
            getLogger().info("Upload of " + queueId +
                    " failed with AuthenticationException: " + e.getMessage());
            result = UploadResult.AUTH_FAILURE;
        } else if (e instanceof CommunicationException) {
            getLogger().info("Comm failure: uploadId=" + queueId);
            result = UploadResult.COMM_FAILURE;
        } else if (e instanceof ItemAbortedException) {
            getLogger().info("Aborted upload: uploadId=" + queueId); 
            result = UploadResult.ABORTED;
        } else {
            getLogger().info("Upload of " + queueId +
                    " failed with unknown error: " + e.getMessage());
            result = UploadResult.GENERAL_FAILURE;
        }
        
        return result;
    }
    
    protected MediaItem getMediaItem(QueueItem item) throws MediaItemNotFoundException {
        return MediaStoreProvider.getMediaItem(context, item.getMediaUri());
    }
    
    /**
     * The logged-in user must exist, have a username, and match the held item's username;
     * otherwise the stale-credentials AuthenticationException leads to AUTH_FAILURE.
     */
    protected User getUser() throws AuthenticationException {
        User user = Host.getInstance().getLoginManager().getUser();

        if (user == null || TextUtils.isEmpty(user.getUsername()) ||
                !user.getUsername().equals(upload.getUsername())) {
            throw new AuthenticationException(context.getString(R.string.uploader_msg_credentials_stale));
        }

        return user;
    }
    
    /**
     * The type is set only for TYPE_VIDEO; for any other value it is left as the Media default.
     */
    protected Media createMedia(QueueItem item, int mediaType) {
        Media media = new Media();
        media.setName(item.getFilename());
        media.setTitle(item.getTitle());
        media.setDescription(item.getDescription());
        if (mediaType == MediaStoreProvider.TYPE_VIDEO) { // video
            media.setType(Media.Type.VIDEO);
        }
        return media;
    }
    
    /**
     * Thrown by checkAbort and passed to the executor by abort; handleException recognises it as
     * an abort.
     */
    private static class ItemAbortedException extends Exception {

        private static final long serialVersionUID = -3029901101999786645L;
    }
}
