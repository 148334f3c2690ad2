package com.bellazo.android.commons.upload;

import com.bellazo.android.commons.api.ApiExecuteRunnable;
import com.bellazo.api.core.FileUploadProgressEvent;
import com.bellazo.api.core.IFileUploadProgressEventListener;
import com.bellazo.api.core.ObservableUpload;
import com.bellazo.api.service.UploadStrategy;
import com.bellazo.api.task.AlbumChunkedUploadTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors for a stalled upload and aborts the upload using the passed in apiExecutor. The following conditions, when 
 * detected, trigger the abort: <br>
 * <ul>
 * <li>No progress notified for 60 seconds - after a successful initial connect (e.g. {@link ObservableUpload} received)
 * <li>No initial connect (i.e. {@link ObservableUpload} received) after 90 seconds.
 * 
 * See {@link #UPLOAD_WATCHDOG_TIMEOUT} and {@link #UPLOAD_WATCHDOG_UPLOAD_INFO_TIMEOUT} for timeout values.  
 *
 */
public class UploadWatchdog implements IFileUploadProgressEventListener {

  private static final Logger logger = LoggerFactory.getLogger( UploadWatchdog.class );
  
  public static class TimeoutException extends Exception {
    private static final long serialVersionUID = -3053484522593952454L;
  }
  
  /**
   * Wake up time for the {@link UploadWatchdog}, which checks for an uploadInfo messages and determines
   * if a stall has occurred.
   */
  public static final long UPLOAD_WATCHDOG_WAKE_UP = 5 * 1000L;
  
  /**
   * Timeout if no {@link ObservableUpload}s are received for this time interval.
   */
  public static final long UPLOAD_WATCHDOG_UPLOAD_INFO_TIMEOUT = 90 * 1000L;
  
  /**
   * Timeout for no progress.
   */
  public static final long UPLOAD_WATCHDOG_TIMEOUT = 60 * 1000L;
 
  private ApiExecuteRunnable<?> apiExecutor; 
  private long queueId;
  private volatile ObservableUpload uploadInfo;
  
  /**
   * Creates a {@link UploadWatchdog} for the given {@link ApiExecuteRunnable}.
   * @param apiExecutor
   * @param queueId
   */
  public UploadWatchdog( ApiExecuteRunnable<? > apiExecutor, long queueId ) {
    this.apiExecutor = apiExecutor;
    this.queueId = queueId;
    
    // Registered in the constructor so an unsupported target fails before any thread starts.
    addProgressEventListener();
  }
  
  /**
   * Adds a upload progress listener to the target.
   */
  private void addProgressEventListener() {
    Object target = apiExecutor.getTarget();
    if( target instanceof UploadStrategy ) {
      ((UploadStrategy)target).addFileUploadProgressEventListenter( this );
    }
    else if( target instanceof AlbumChunkedUploadTask ) {
      ((AlbumChunkedUploadTask)target).addFileUploadProgressEventListener( this );
    }
    else {
      throw new IllegalArgumentException( "Invalid target for upload watchdog: " + target.getClass().getName() + ". Only UploadStrategy and AlbumChunkedUploadTask are supported!" );
    }    
  }
  
  /**
   * Performs the upload and watches if it stalls (as described above). If no stall is detected, all is 
   * well.  If a stall is detected, the upload is aborted. 
   * @throws Exception
   */
  public void execAndWatchUpload() throws Exception {
    Thread t = new Thread( apiExecutor );
    // Both timeouts count from here until progress is first seen. With 5 s wake-ups, the 90 s
    // connect limit is reached at about the eighteenth check.
    long lastUpdate = System.currentTimeMillis();
    int currentProgress = 0;
    
    t.start();
    logger.debug( "Watchdog and API upload strategy started: queueId=" + queueId );
    // The wake-up interval is handed to isDone as the wait between checks.
    while( !apiExecutor.isDone( UploadWatchdog.UPLOAD_WATCHDOG_WAKE_UP ) ) {      
      long currentTime = System.currentTimeMillis();

      logger.debug( "Watchdog checking progress: queueId=" + queueId + ", " + (currentTime - lastUpdate) + "ms since last update" );
      // No information about the upload progress have been received
      if( uploadInfo == null ) {
        // Check if too much time has elapsed without even an initial connect
        if( (currentTime - lastUpdate) >= UPLOAD_WATCHDOG_UPLOAD_INFO_TIMEOUT ) {
          // lastUpdate is not advanced here, so abort is requested again on every later check
          // until the executor reports done.
          boolean result = apiExecutor.abort( new TimeoutException() );
          logger.debug( "Watchdog aborted upload due to stuck socket connection: result=" + result );
        } else {
          logger.debug( "Watchdog - No upload info yet, continuing: queueId=" + queueId );
        }

      } else {
        // Once every byte is sent, waiting for the response never triggers an abort.
        boolean uploadComplete = uploadInfo.getBytesSent() >= uploadInfo.getTotalBytes();
       
        // currentProgress starts at 0, so events still reporting 0 bytes sent count as no
        // progress, and the 60 s limit runs from the start.
        if( currentProgress != uploadInfo.getBytesSent() ) {
          logger.debug( "Watchdog has detected progress: queueId=" + queueId + ", bytesSent=" + uploadInfo.getBytesSent() );
          currentProgress = uploadInfo.getBytesSent();
          lastUpdate = System.currentTimeMillis();
        } else {
          // No progress and not complete: check if too much time has elapsed
          if( !uploadComplete && (currentTime - lastUpdate) >= UPLOAD_WATCHDOG_TIMEOUT ) {
            logger.warn( "Watchdog has detected a stuck upload, aborting: queueId=" + queueId );
            try {
              boolean result = apiExecutor.abort( new TimeoutException() );
              logger.debug( "Watchdog aborted stuck upload: result=" + result );
            } catch( Exception e ) {
              logger.debug( "Watchdog abort call threw an exception: queueId=" + queueId, e );
            }
          } else {
            logger.debug( "Watchdog detected no progress, but not aborting yet: queueId=" + queueId );
          }
        }
      }
    }
    
    // A successful run returns normally; otherwise the executor's recorded exception goes to the
    // caller.
    if( !apiExecutor.isSuccess() ) {
      throw apiExecutor.getException();
    }
  }

  @Override
  public void fileUploadProgressUpdate( FileUploadProgressEvent evt ) {
    // Only the latest upload information is kept; the watchdog loop reads it on its next check.
    uploadInfo = evt.getUploadInformation();
  }
  
}
