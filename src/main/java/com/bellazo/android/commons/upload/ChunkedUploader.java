package com.bellazo.android.commons.upload;

import android.content.Context;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.api.ApiExecuteTaskRunnable;
import com.bellazo.android.commons.media.MediaItem;
import com.bellazo.android.commons.media.MediaItemNotFoundException;
import com.bellazo.android.commons.media.MediaStoreProvider;
import com.bellazo.android.commons.upload.queue.QueueItem;
import com.bellazo.api.core.FileUploadProgressEvent;
import com.bellazo.api.core.IFileUploadProgressEventListener;
import com.bellazo.api.core.SeekableFileInputStream;
import com.bellazo.api.service.exception.AuthenticationException;
import com.bellazo.api.service.exception.CommunicationException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.task.AlbumChunkedUploadTask;
import com.bellazo.api.task.ChunkedUploadProgressEvent;
import com.bellazo.api.task.exception.ChunkedUploadException;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkedUploader extends UploaderBase {

	private static final Logger logger = LoggerFactory.getLogger(ChunkedUploader.class);
	private ProgressListener progressListener = new ProgressListener();
	private String uploadId;
	/**
	 * uploadId and currentPosition form the resume point; ProgressListener updates them after each
	 * completed chunk, and createUploadTask passes them to the next task.
	 */
	private int currentPosition;
	/**
	 * Reset to 1 on every completed chunk, so retryLimit counts consecutive failures without chunk
	 * progress. With a limit of 3, failures on attempts 1 and 2 are retried and the third is
	 * thrown.
	 */
	private int attempt;
	private int retryLimit = 3;

	public ChunkedUploader(Context context) {
		super(context);
	}
	
	private void closeInputStream(SeekableFileInputStream inputStream, long queueId ) {
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException e) {
        logger.warn("Failed to close file input stream: queueId=" + queueId, e);
      }
    }		
	}

	/**
	 * Factory method that creates a {@link AlbumChunkedUploadTask} object for a
	 * given {@link QueueItem} and {@link MediaItem}.
	 * 
	 * @param item
	 * @param mediaItem
	 * @return the upload task
	 * @throws AuthenticationException
	 * @throws MediaItemNotFoundException 
	 */
	private AlbumChunkedUploadTask createUploadTask(QueueItem item,
			MediaItem mediaItem) throws AuthenticationException, MediaItemNotFoundException {

		Album targetAlbum = new Album();
		targetAlbum.setPath(item.getAlbum());
		int mediaType = MediaStoreProvider.getType( item.getMediaUri() );
		
		AlbumChunkedUploadTask task = new AlbumChunkedUploadTask(getUser(),
				targetAlbum, createMedia(item, mediaType));
		
		// Images (media type 1) support confirmation
		if( MediaStoreProvider.getType( item.getMediaUri() ) == 1 ) {

		  String confirmationId = getConfirmationId( item.getQueueId(), mediaItem.getContentUri()
          .toString(), mediaItem.dateAdded(), mediaItem.getSizeBytes() );		  		  

		  task.setConfirmationId( confirmationId );
			task.setStayConnected(false);
		}
		
		// Set location on the album chunked upload request, if available
		if (item.getLongitude() != null && item.getLatitude() != null) {
			if( item.getGpsTime() != null ) {
				task.setGpsTimestamp( item.getGpsTime() );
			}
			
			if (item.getAccuracy() != null) {
				task.setAccuracy(new Double(item.getAccuracy()));
			}

			if (item.getAltitude() != null) {
				task.setAltitude(item.getAltitude());
			}

			task.setLocation(item.getLatitude(), item.getLongitude());
		}
		
		task.setApiService(Host.getInstance().getApiService());
		
		// If we're trying to resume an upload, provide the needed values
		if (uploadId != null) {
			// A resumed task continues the same server upload from the last recorded position
			// instead of starting over.
			task.setUploadId(uploadId);
			task.setCurrentPosition(currentPosition);
		}

		return task;
	}

  @Override
  protected void doUpload() {
    UploadResult result = UploadResult.GENERAL_FAILURE;
    long queueId = -1;
    Media media = null;
    String confirmationId = null;
    SeekableFileInputStream fileInputStream = null;
    // Cleared before each upload so values from a previous item never reach createUploadTask.
    uploadId = null;
    currentPosition = 0;

    try {
      QueueItem items = delay();
      if( items == null ) {
        logger.debug( "Upload aborted, no longer delaying API call." );
        // The finally block still closes and resets, but no result is reported for this item.
        return;
      }
      
      uploadId = items.getUploadId();
      currentPosition = items.getBytesSent();
      logger.info("Uploading: queueId=" + items.getQueueId() + ", filename=" + items.getFilename());
      queueId = items.getQueueId();
      MediaItem mediaItem = getMediaItem( items );
      fileInputStream = getInputStream( mediaItem );
      notifyUploadStarted(queueId);

      attempt = 0;
      boolean run = true;
      while( run ) {
        attempt++;
        
        // A fresh task per attempt picks up the resume values recorded during the failed attempt;
        // the same input stream is reused.
        AlbumChunkedUploadTask uploadTask = createUploadTask( items, mediaItem );
        uploadTask.setInputStream( fileInputStream );
        uploadTask.addFileUploadProgressEventListener( progressListener );
        ApiExecuteTaskRunnable apiExecutor = new ApiExecuteTaskRunnable( uploadTask );
        UploadWatchdog watchdog = new UploadWatchdog( apiExecutor, queueId );
        
        checkAbort( items, apiExecutor );
  
        try {
          watchdog.execAndWatchUpload();
  
          run = false;
          logger.info("Upload completed successfully: queueId=" + queueId);
          result = UploadResult.SUCCESS;
          media = uploadTask.getMedia();
          confirmationId = uploadTask.getConfirmationId();
        } catch (ChunkedUploadException e) {
          // A recoverable failure is retried with a new upload task, resuming from the
          // last known upload id and position, until the retry limit is reached.
          if( e.isRecoverable() && attempt < retryLimit ) {
            logger.info( e.getMessage() + " Attempt " + attempt + " of " + retryLimit );
          }
          else {
            //rethrow the cause, this way the catch blocks outside will handle it as usual.
            throw e.getCause();  
          }
        } catch (UploadWatchdog.TimeoutException e) {
          if( attempt < retryLimit ) {
            logger.info( e.getMessage() + " Attempt " + attempt + " of " + retryLimit );
          }
          else {
            // After the last timed-out attempt, the failure reaches handleException as a
            // communication error.
            throw new CommunicationException("Communication timeout", e );
          }
        }
        finally {
          // Runs after every attempt, successful or not, before a retry builds a new executor.
          clearApiExecutor(apiExecutor);
        }
      }

    } catch (Exception e) {
      // Any Exception, including a rethrown cause, is mapped to an UploadResult instead of
      // propagating.
      result = handleException(queueId, e);
    } catch (Throwable t) {
      // A cause that is not an Exception ends up here and skips the result notification below.
      throw new RuntimeException("Unexpected throwable during upload", t);
    } finally {
      closeInputStream(fileInputStream, queueId);
      // The stream is closed and state reset before listeners hear the result.
      reset();
    }

    notifyUploadResult(queueId, result, media, confirmationId);
  }  	

	/**
	 * Gets the {@link SeekableFileInputStream} for reading the file data to be
	 * uploaded for the given {@link MediaItem}.
	 * 
	 * @param mediaItem
	 * @return the input stream for the media file
	 * @throws IOException
	 */
	protected SeekableFileInputStream getInputStream( MediaItem mediaItem ) throws IOException {
		File file = mediaItem.getFile();
		return new SeekableFileInputStream(file);
	}
		
	/**
	 * Inner class handling callback from the underlying 
	 * {@link AlbumChunkedUploadTask}. The callbacks are
	 * forwarded via {@link #notifyUploadProgressUpdate}.
	 */
	private class ProgressListener implements IFileUploadProgressEventListener {

		@Override
		public void fileUploadProgressUpdate(FileUploadProgressEvent evt) {
			
			ChunkedUploadProgressEvent event = (ChunkedUploadProgressEvent)evt;
			
			// If the progress update is for a completed chunk, 
			// update the current position, upload ID properties
			// for "save state"
			if (event.isChunkUpdate()) {
				
				// Keeps the first upload id for the whole transfer; an event without an id clears
				// it.
				if( uploadId==null || event.getUploadId()==null ) {
				  uploadId = event.getUploadId();
				}				
				
				currentPosition = event.getBytesSent();
				
				// Reset "attempt" counter when a chunk is 
				// successfully sent
				attempt=1;
			}
			
			logger.debug( "Upload " + event.getFilePath() + " " + 
                event.getPercentComplete() + "% complete" +
                ( event.isChunkUpdate() ? ", CHECKPOINT" : "" ) );
			
			// Forward the event onto the registered listener
			notifyUploadProgressUpdate(event);
		}
		
	}

  @Override
  protected Logger getLogger() {
    return logger;
  }
}
