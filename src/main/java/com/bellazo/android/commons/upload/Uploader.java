/*
 * Runs one queued upload at a time for the worker loop in UploaderBase: doUpload takes the item
 * released by delay(), builds an image or video UploadStrategy from the item's media type, album
 * and optional GPS fields, opens the media's content stream, and runs the request under an
 * UploadWatchdog. The executor is registered through checkAbort before it runs, so an abort from
 * another thread can reach it, and is cleared afterwards. Any exception is mapped to an
 * UploadResult by handleException. The strategy's HTTP request and stream are released and the
 * shared state is reset before the listener hears the result.
 */
package com.bellazo.android.commons.upload;

import android.content.Context;
import android.net.Uri;

import com.bellazo.android.commons.api.ApiExecuteStrategyRunnable;
import com.bellazo.android.commons.media.MediaItem;
import com.bellazo.android.commons.media.MediaItemNotFoundException;
import com.bellazo.android.commons.media.MediaStoreProvider;
import com.bellazo.android.commons.upload.queue.QueueItem;
import com.bellazo.api.core.FileUploadProgressEvent;
import com.bellazo.api.core.IFileUploadProgressEventListener;
import com.bellazo.api.service.UploadStrategy;
import com.bellazo.api.service.exception.AuthenticationException;
import com.bellazo.api.service.exception.CommunicationException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.Media;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User upload engine that services submit upload requests to.
 * Handles upload request logic, processes one at a time.
 */
public class Uploader extends UploaderBase {

    protected final static Logger logger = LoggerFactory.getLogger(Uploader.class);

    /**
     * One listener is reused for every upload; it forwards to notifyUploadProgressUpdate, which
     * reports against whichever item the base class currently holds.
     */
    private ProgressListener progressListener = new ProgressListener();
    
    public Uploader(Context context) {
        super(context);
    }
    
    @Override
    protected void doUpload() {
        // Stays -1 if delay() throws before an item is obtained, so the result is then reported
        // against queue ID -1.
        long queueId = -1;
        // Replaced only on success or by handleException, so any path that leaves it alone reports
        // a general failure.
        UploadResult result = UploadResult.GENERAL_FAILURE;
        Media media = null;
        String confirmationId = null;
        UploadStrategy uploadStrategy = null;
        try {
            // Returns null when the wait was ended by abort or shutdown; the early return still
            // runs the finally block, but no result is reported.
            QueueItem item = delay();
            if (item == null) {
                logger.debug("Upload aborted, no longer delaying API call.");
                return;
            }
            queueId = item.getQueueId();
            
            logger.info("Uploading: queueId=" + queueId + ", filename=" + item.getFilename());
            notifyUploadStarted(queueId);
            
            // Throws AuthenticationException when the logged-in user no longer matches the item's
            // username.
            uploadStrategy = getUploadStrategy(item);
            // The stream is opened here and closed only in closeOutStrategy, whether the upload
            // succeeds or fails.
            uploadStrategy.setFileInputStream(getInputStream(item.getMediaUri()));
            uploadStrategy.addFileUploadProgressEventListenter(progressListener);
            
            ApiExecuteStrategyRunnable apiExecutor =
                    new ApiExecuteStrategyRunnable(uploadStrategy);
            
            // Throws ItemAbortedException if the item was aborted or replaced since delay()
            // returned; the outer catch turns that into ABORTED.
            checkAbort(item, apiExecutor);
            
            try {
                UploadWatchdog watchdog = new UploadWatchdog(apiExecutor, queueId);
                watchdog.execAndWatchUpload();
                logger.info("Upload completed successfully: queueId=" + queueId);
                result = UploadResult.SUCCESS;
                // Read only after a successful run; on any failure both stay null in the reported
                // result.
                media = uploadStrategy.getMedia();
                confirmationId = uploadStrategy.getUploadProgressID();
            } catch (UploadWatchdog.TimeoutException e) {
                // Rewrapped so that handleException reports a watchdog timeout as COMM_FAILURE.
                throw new CommunicationException("Communication timeout", e);
            } finally {
                clearApiExecutor(apiExecutor);
            }
        } catch (Exception e) {
            result = handleException(queueId, e);
        } finally {
            closeOutStrategy(uploadStrategy, queueId);
            // Clearing busy before the listener is notified means a listener that calls upload()
            // from its completion callback is not rejected as busy.
            reset();
        }

        notifyUploadResult(queueId, result, media, confirmationId);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }
    
    /**
     * A null stream from the content resolver becomes FileNotFoundException, which handleException
     * reports as GENERAL_FAILURE.
     */
    private FileInputStream getInputStream(Uri uri) throws FileNotFoundException {
        FileInputStream stream = (FileInputStream) context.getContentResolver()
                .openInputStream(uri);
        if (stream == null) {
            throw new FileNotFoundException();
        }
        return stream;
    }
    
    /**
     * The strategy is null when the failure happened before it was built; close errors are only
     * logged, so reset() in the caller still runs.
     */
    private void closeOutStrategy(UploadStrategy uploadStrategy, long queueId) {
        if (uploadStrategy != null) {
            uploadStrategy.getApi().clearHttpRequest();
            try {
                if (uploadStrategy.getFileInputStream() != null) {
                    uploadStrategy.getFileInputStream().close();
                }
            } catch (IOException e) {
                logger.warn("Failed to close file input stream: queueId=" + queueId, e);
            }
        }
    }
    
    /**
     * Only TYPE_VIDEO produces a video strategy; every other media type is uploaded as an image.
     */
    private UploadStrategy getUploadStrategy(QueueItem item)
            throws AuthenticationException, MediaItemNotFoundException {
        Album targetAlbum = new Album();
        targetAlbum.setPath(item.getAlbum());

        UploadStrategy strategy;
        switch (MediaStoreProvider.getType(item.getMediaUri())) {
            case MediaStoreProvider.TYPE_VIDEO: // video
                strategy = getVideoUploadStrategy(item, targetAlbum);
                break;
            default:
                strategy = getImageUploadStrategy(item, targetAlbum);
                break;
        }
        
        // Location is attached only when both coordinates are present; timestamp, accuracy and
        // altitude are then each optional.
        if (item.getLongitude() != null && item.getLatitude() != null) {
            
            if (item.getGpsTime() != null) {
                strategy.setGpsTimestamp(item.getGpsTime());
            }
            if (item.getAccuracy() != null) {
                strategy.setAccuracy(new Double(item.getAccuracy().floatValue()));
            }
            if (item.getAltitude() != null) {
                strategy.setAltitude(item.getAltitude());
            }
            
            strategy.setLatitude(item.getLatitude());
            strategy.setLongitude(item.getLongitude());
        }
        
        return strategy;
    }
    
    private UploadStrategy getImageUploadStrategy(QueueItem item, Album album)
            throws AuthenticationException  {
        return new UploadStrategy(getUser(), album, getMedia(item, Media.Type.IMAGE));
    }
    
    private UploadStrategy getVideoUploadStrategy(QueueItem item, Album album)
            throws AuthenticationException, MediaItemNotFoundException {
        // Unlike images, video uploads carry a confirmation ID built from the media store entry,
        // and doUpload reads it back after success.
        UploadStrategy strat = new UploadStrategy(getUser(), album, getMedia(item, Media.Type.VIDEO));
        
        MediaItem mediaItem = MediaStoreProvider.getMediaItem(context, item.getMediaUri());
        // For queue ID 42 this is the media hash followed by "42", so queuing the same file twice
        // gives two different IDs.
        String confirmationId = getConfirmationId(item.getQueueId(),
                mediaItem.getContentUri().toString(), mediaItem.dateAdded(), mediaItem.getSizeBytes());
        strat.setUploadProgressID(confirmationId);
        strat.setStayConnected(false);
        
        return strat;
    }
    
    /**
     * Builds the metadata sent with the file from the queue item's filename, title and
     * description.
     */
    private Media getMedia(QueueItem item, Media.Type type) {
        Media media = new Media();
        media.setName(item.getFilename());
        media.setTitle(item.getTitle());
        media.setDescription(item.getDescription());
        media.setType(type);
        return media;
    }
    
    private class ProgressListener implements IFileUploadProgressEventListener {
        @Override
        public void fileUploadProgressUpdate(FileUploadProgressEvent evt) {
            notifyUploadProgressUpdate(evt);
        }
    }
}
