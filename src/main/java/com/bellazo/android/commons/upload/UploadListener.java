package com.bellazo.android.commons.upload;

import com.bellazo.api.core.FileUploadProgressEvent;
import com.bellazo.api.service.model.Media;

/**
 * Interface through which client application is notified of the progress and completion of an upload.
 */
public interface UploadListener {
  
	/**
	 * Invoked when an upload is started.
	 * 
	 * @param queueId
	 */
	void onUploadStarted( long queueId );
  
	/**
	 * Invoked to report progress for an ongoing upload.
	 * 
	 * @param queueId
	 * @param progress
	 */
	void onUploadProgress( long queueId, FileUploadProgressEvent progress );
  
	/**
	 * Invoked when an upload has completed. This method will be invoked
	 * for both successful and failed uploads.
	 * 
	 * @param queueId
	 * @param result
	 * @param media
	 * @param confirmationId
	 */
	void onUploadCompleted( long queueId, UploadResult result, Media media, String confirmationId );

	/**
	 * Invoked when the confirmation of a finished upload changes the item's status.
	 */
	void uploadStatusUpdated( long queueId, UploadStatus status );
  
}
