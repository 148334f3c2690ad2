package com.bellazo.android.commons.service.operation.upload;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.android.commons.service.ForegroundService;
import com.bellazo.android.commons.service.OperationMonitor;
import com.bellazo.android.commons.service.operation.AbstractManagedOperation;
import com.bellazo.android.commons.upload.ChunkedUploader;
import com.bellazo.android.commons.upload.UploadListener;
import com.bellazo.android.commons.upload.UploadResult;
import com.bellazo.android.commons.upload.UploadStatus;
import com.bellazo.android.commons.upload.UploaderBase;
import com.bellazo.android.commons.upload.queue.QueueItem;
import com.bellazo.api.core.FileUploadProgressEvent;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.task.ChunkedUploadProgressEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle queued upload workflow.
 */
public class UploadQueueWorker extends AbstractManagedOperation implements UploadListener {

    /**
     * Handler to post results to main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Amount of time to wait before making an upload attempt.
     */
    private long currentUploadDelay;

    /**
     * Default value for {@link #currentUploadDelay}
     */
    private long defaultUploadDelay;

    /**
     * The current queueId being worked on, or 0 if nothing is
     * being uploaded.
     */
    private long currentQueueId;

    private static final Logger logger = LoggerFactory.getLogger(UploadQueueWorker.class);

    private static final short MAX_UPLOAD_COMM_FAILURES = 3;

    /**
     * Time in milliseconds to wait before retrying a failed upload that receives
     * a communication error from the underling uploader.
     */
    private static final long COMM_FAILURE_RETRY_DELAY = 5000L;

    /**
     * The delay time to use when we have only one item in the queue.
     */
    private static final long COMM_FAILURE_RETRY_DELAY_1_ITEM = 1000L * 60L;


    /**
     * Maintains a map of queue ids in the queue with number of communication failures
     * a particular upload has had. Used to decide when to stop retrying uploads with
     * CommunicationException errors.<br/>
     * <p/>
     * <b>Sync Lock:</b> This object should only be accessed through
     * {@link #trackCommFailure(long)}, {@link #forgetCommFailures(long)},
     * which takes care of thread safety, mostly. The lock is mostly respected as it
     * is locked throughout the method calls, but as a guard against spurious developer mishaps,
     * we ensure the operations are guarded by a SyncMap (@link Collections#synchronizedMap(java.util.Map)).
     */
    private static Map<Long, Short> queueCommFailures = Collections
            .synchronizedMap(new HashMap<Long, Short>());


    /**
     * The current uploader. Null if not uploading.
     */
    private UploaderBase uploader;

    private static final String REQUEST_START    = "start";
    private static final String REQUEST_STOP     = "stop";
    private static final String REQUEST_ABORT    = "abort";

    private static final String EXTRA_QUEUE_ID   = "queue_id";
    private static final String EXTRA_USER_ABORT = "user_abort";


    public static final String ID = UploadQueueWorker.class.getSimpleName();
    public static final String ID_SHORT = "UQW";

    public String getId() {
        return ID;
    }

    public String getIdShort() {
        return ID_SHORT;
    }

    @Override
    public boolean isBusy() {
        // Busy means the uploader thread is running, even between items while it waits out a
        // delay.
        return isUploaderRunning();
    }

    public UploadQueueWorker( long defaultUploadDelay ) {
        this.defaultUploadDelay = defaultUploadDelay;
    }

    public static void start() {
        Intent intent = ForegroundService.makeIntent(
                getContext(), getForegroundService(), ID);

        intent.putExtra("request_id", REQUEST_START);
        ForegroundService.sendRequest(getContext(), intent);
    }

    public static void stop() {
        Intent intent = ForegroundService.makeIntent(
                getContext(), getForegroundService() ,ID);

        intent.putExtra("request_id", REQUEST_STOP);
        intent.putExtra("must_handle", false);
        ForegroundService.sendRequest(getContext(), intent);
    }

    public static void abortCurrent(boolean userAbort) {
        // -1 asks onAbort to use the current queue id, resolved when the request is handled
        // instead of when it is sent.
        abort(-1, userAbort);
    }

    public static void abort(long queueId, boolean userAbort) {
        Intent intent = ForegroundService.makeIntent(
                getContext(), getForegroundService(), ID);

        intent.putExtra("request_id", REQUEST_ABORT);
        intent.putExtra(EXTRA_QUEUE_ID, queueId);
        intent.putExtra(EXTRA_USER_ABORT, userAbort);
        intent.putExtra("must_handle", false);
        ForegroundService.sendRequest(getContext(), intent);
    }

    @Override
    public void onCreate(OperationMonitor monitor) {
        if (logger.isDebugEnabled()) logger.debug("onCreate");

        super.onCreate(monitor);
    }

    public void onDestroy() {
        if (logger.isDebugEnabled()) logger.debug("onDestroy");

        super.onDestroy();
        // Stopping after super.onDestroy() still shuts the uploader thread down, so none outlives
        // the worker.
        onStop();
    }

    public void onRequest(Intent intent) {
        String requestId = intent.getStringExtra("request_id");

        if (logger.isDebugEnabled()) {
            logger.debug("onRequest: " + requestId + ", thread=" + Thread.currentThread().getName());
        }

        if (requestId == null) return;

        if (REQUEST_START.equals(requestId)) {
            onStart(intent);
        } else if (REQUEST_STOP.equals(requestId)) {
            onStop();
        } else if (REQUEST_ABORT.equals(requestId)) {
            onAbort(intent);
        }
    }

    /**
     * A start request while an item is in flight is ignored; the running chain keeps pulling items
     * through onUploadCompleted.
     */
    private void onStart(Intent intent) {
        if (currentQueueId == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("onStart: currentQueueId == 0, calling uploadNext()");
            }
            uploadNext();
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("onStart: currentQueueId == "
                        + currentQueueId + ", UploadQueueWorker is busy");
            }
        }
    }

    private void onStop() {
        if (isUploaderRunning()) {
            if (logger.isDebugEnabled()) {
                logger.debug("onStop: Calling uploaderShutDown()");
            }
            uploaderShutDown();
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("onStop: Uploader is not running, nothing to do");
            }
        }
    }

    private void onAbort(Intent intent) {
        // -1 is the marker sent by abortCurrent and means whatever is being uploaded now.
        long queueId = intent.getLongExtra(EXTRA_QUEUE_ID, -1);

        if (logger.isDebugEnabled()) {
            logger.debug("onAbort: queueId=" + queueId);
        }

        if (queueId == -1) {
            queueId = currentQueueId;
        }
        
        // An abort for any other id is only logged; only the item in flight can be aborted. When
        // idle, -1 becomes 0, matches, and does nothing because no uploader exists.
        if (queueId == currentQueueId) {
            boolean userAbort = intent.getBooleanExtra(EXTRA_USER_ABORT, false);

            if (uploader != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("onAbort: calling uploader.abort()");
                }
                uploader.abort(queueId, userAbort);
            }
        } else {
            logger.warn("onAbort: Queue id "
                    + queueId + " does not match the one being uploaded: " + currentQueueId);
        }
    }

    /**
     * Callback on main thread from the uploader on the worker thread
     * intended for updating the queue status with the outcome of the upload.
     */
    public void onUploadCompleted(final long queueId,
                                  final UploadResult result,
                                  final Media media,
                                  final String confirmationId) {

        // Uploader callbacks arrive on the uploader thread; re-posting to the main looper keeps
        // queue-manager updates and the currentQueueId check below on the main thread.
        if (!isOnMain()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onUploadCompleted(queueId, result, media, confirmationId);
                }
            });
            return;
        }

        QueueItem queueItem = getManager().getById(queueId);

        // A deleted item gets no status update, but its failure count is still cleared so the map
        // does not keep it.
        if (queueItem == null) {
            if (logger.isErrorEnabled()) {
                logger.error("Queue item missing (must have been deleted): queueId=" + queueId);
            }
            forgetCommFailures(queueId);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Upload " + queueId + " result was " + result);
            }

            // Results not listed here update nothing, but the queue still advances below.
            switch (result) {
                case ABORTED:
                case GENERAL_FAILURE:
                case AUTH_FAILURE:
                    handleUploadError(result, queueItem);
                    break;

                case COMM_FAILURE:
                    handleCommunicationFailure(result, queueItem);
                    break;

                case SUCCESS:
                    handleUploadSuccess(queueItem, media);
                    break;
            }
        }

        // there is a race condition here.
        // if an abort is requested after this method runs on the main thread,
        // then uploadNext() runs, then it may abort the next work item when
        // the intent was to abort the work item that is just now completing.
        // So if uploading, confirm that it is really on the correct work item.
        if (currentQueueId == queueId) {
            // so any individual item error does not stop the entire queue,
            // we always call uploadNext() no matter what.
            logger.debug("onUploadCompleted: Moving on to next queue item (if any)");
            uploadNext();
        } else {
            logger.debug("onUploadCompleted: currentQueueId != queueId, skipping work tansition");
        }
    }

    public void onUploadProgress(final long queueId, final FileUploadProgressEvent event) {
        if (!isOnMain()) {
            handler.post(new Runnable() {
                public void run() {
                    onUploadProgress(queueId, event);
                }
            });

            return;
        }

        String uploadId = null;
        boolean writeThrough = false;

        // Only chunked events carry an upload id and a write-through flag; plain events pass a
        // null id and no write-through.
        if (event instanceof ChunkedUploadProgressEvent) {
            uploadId = ((ChunkedUploadProgressEvent) event).getUploadId();
            // Write-through is requested only for chunk updates, not for every progress tick.
            writeThrough = ((ChunkedUploadProgressEvent) event).isChunkUpdate();
        }

        getManager().onUploadProgress(queueId, uploadId, event.getBytesSent(), event
                .getPercentComplete(), writeThrough);
    }

    public void onUploadStarted(final long queueId) {
        if (!isOnMain()) {
            handler.post(new Runnable() {
                public void run() {
                    onUploadStarted(queueId);
                }
            });
            return;
        }

        getManager().onUploadStarted(queueId);
    }

    public void uploadStatusUpdated(long queueId, UploadStatus status) {}

    private UploadQueueManager getManager() {
        return UploadQueueManager.getInstance();
    }


    private void setCurrentQueueId( long queueId ) {
        currentQueueId = queueId;
    }

    private void uploadNext() {
        // Only one item is uploaded at a time; the completion callback calls uploadNext again once
        // the current item finishes.
        if (isUploaderBusy()) {
            // cannot initiate a new upload until the current one completes.
            if (logger.isDebugEnabled()) logger.debug("Uploader already working.");

            return;
        }

        QueueItem nextItem = getManager().getNextUploadable();

        // An empty queue stops the uploader thread and marks the worker idle instead of leaving
        // the thread waiting.
        if (nextItem == null) {
            if (logger.isDebugEnabled()) logger.debug("No uploads to work on at this time.");
            uploaderShutDown();
        } else {
            if (logger.isDebugEnabled()) logger.debug("Found an upload to process: " +
                "queueId=" + nextItem.getQueueId());
            uploaderDoWork(nextItem, currentUploadDelay);
        }
    }

    private void uploaderDoWork(QueueItem item, long delayInMillis) {
        // Set before upload() so the completion callback for this item matches currentQueueId and
        // moves the queue on.
        setCurrentQueueId(item.getQueueId());

        // The uploader and its thread are created lazily, once per run of the queue, and reused
        // for each next item until uploaderShutDown clears them.
        if (uploader == null) {
            if (logger.isDebugEnabled()) logger.debug("Starting new uploader instance.");

            uploader = new ChunkedUploader(getContext());
            uploader.setUploadListener(this);

            Thread uploaderThread = new Thread(uploader, "Uploader Thread");
            // Priority 3 (NORM_PRIORITY 5 minus 2), below normal threads.
            uploaderThread.setPriority(Thread.NORM_PRIORITY - 2);
            uploaderThread.start();

            // isBusy() follows the uploader's running state, so observers are told when it starts
            // here and when it is dropped in uploaderShutDown.
            notifyBusyStateChanged();
        }

        uploader.upload(item, delayInMillis);
    }

    private void uploaderShutDown() {
        // Reset first so onStart treats the worker as idle and a later start request calls
        // uploadNext again; queue id 0 therefore means "nothing uploading".
        setCurrentQueueId(0L);

        if (uploader == null) {
            logger.debug("uploaderShutDown(): uploader is already null, nothing to do");
            return;
        }


        if (uploader.isRunning()) {
            logger.debug("uploaderShutDown(): uploader is running, shutting it down");
            // The listener is detached before shutDown so no callback from the stopping uploader
            // reaches this worker.
            uploader.setUploadListener(null);
            uploader.shutDown();
        }

        // Dropped even when not running, so the next uploaderDoWork builds a fresh uploader and
        // thread.
        uploader = null;

        notifyBusyStateChanged();
    }

    private boolean isUploaderBusy() {
        return uploader == null ? false : uploader.isBusy();
    }

    private boolean isUploaderRunning() {
        return uploader == null ? false : uploader.isRunning();
    }

    private void handleUploadSuccess(QueueItem item, Media media) {
        // Clear the corresponding album's (if any) page caches
        CacheManager.clearAlbumCaches(item.getAlbum());
        CacheManager.clearAlbumListCache(Host.getInstance().getUsername());

        // Only a success restores the default delay. Until the first success currentUploadDelay is
        // 0, since the constructor stores only the default.
        currentUploadDelay = defaultUploadDelay;

        getManager().onUploadSuccess(item.getQueueId(), media);
    }

    private void handleUploadError(UploadResult result, QueueItem item) {
        long queueId = item.getQueueId();
        Uri uri = item.getMediaUri();

        if (logger.isErrorEnabled()) {
            logger.error("Upload error, marking failed: queueId="
                    + queueId + ", uri=" + uri);
        }

        forgetCommFailures(queueId);
        getManager().onUploadFailed(result, queueId, false);
    }

    private void handleCommunicationFailure(UploadResult result, QueueItem item) {
        long queueId = item.getQueueId();
        String uri = item.getMediaUri().toString();

        if (logger.isInfoEnabled()) {
            logger.info("Upload communication error: queueId="
                    + queueId + ", uri=" + uri);
        }

        // The failure is counted before the cancel check, so a canceled item's entry is added and
        // then removed again below.
        boolean retry = trackCommFailure(queueId);
        QueueItem cancelCheck = getManager().getById(queueId);
        UploadStatus status = null;

        if (cancelCheck != null) {
            status = cancelCheck.getUploadStatus();
        }

        // A missing record or one without a status counts as canceled: the failure is dropped with
        // no retry and no failed mark.
        if (status == null) {
            // The upload record has been deleted as the user no longer wants the
            // upload that is currently failing due to communication errors.
            if (logger.isInfoEnabled()) {
                logger.info("Upload was canceled, ignoring CommunicationException during upload: "
                    + "queueId=" + queueId + ", uri=" + uri);
            }
            
            forgetCommFailures(queueId);
            return;
        }

        if (retry) {
            if (logger.isInfoEnabled()) {
                logger.info("Retrying upload following CommunicationException: "
                    + "queueId=" + queueId + ", uri=" + uri);
            }

            // Delay the next upload attempt: 5 seconds when more than one item
            // is uploadable, otherwise 1 minute.
            currentUploadDelay = (getManager().getUploadableCount() > 1)
                    ? COMM_FAILURE_RETRY_DELAY
                    : COMM_FAILURE_RETRY_DELAY_1_ITEM; // (1 minute)

            getManager().onUploadFailed(result, queueId, true);

            if (logger.isInfoEnabled()) {
                logger.info("Setting next upload delay to: " +
                    "delay=" + currentUploadDelay + "ms");
            }
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("Upload retry attempts exhausted, failing upload: "
                    + "queueId=" + queueId + ", uri=" + uri);
            }

            // cancelCheck is non-null here because a null record returned above; on this path
            // handleUploadError also clears the failure count.
            handleUploadError(result, cancelCheck);
        }
    }

    private boolean isOnMain() {
        // Compares threads rather than loopers so it works from threads that have no looper.
        return Thread.currentThread().equals(Looper.getMainLooper().getThread());
    }

    /**
     * Track upload communication errors.
     *
     * @param queueId the queue id of the queue item that received the communication
     * exception type failure.
     * @return True if the item should be retried.
     */
    private boolean trackCommFailure(long queueId) {
        // Count starts at 1 for the first failure. With MAX_UPLOAD_COMM_FAILURES = 3, failures 1
        // and 2 return true (retry) and the third returns false, so an item gets at most three
        // attempts that end in comm failure.
        short count = 1;

        // The synchronized map locks on itself, so holding its monitor makes the
        // read-increment-write one atomic step; the map's own per-call locking would not cover all
        // three calls together.
        synchronized (queueCommFailures) {
            if (queueCommFailures.containsKey(queueId)) {
                count = queueCommFailures.get(queueId);                
                count++;
            }

            queueCommFailures.put(queueId, count);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Tracking comm failures for: queueId="
                + queueId + ", count=" + count);
        }

        return (count < MAX_UPLOAD_COMM_FAILURES);
    }

    /**
     * Stop tracking comm errors for this queueId.
     * @param queueId the queue item to forget tracking for.
     */
    private void forgetCommFailures(long queueId) {
        if (logger.isDebugEnabled()) {
            logger.debug("No longer tracking comm failures for: " + queueId);
        }

        queueCommFailures.remove(queueId);
    }

}
