package com.bellazo.android.commons.upload.queue;

import com.bellazo.android.commons.upload.UploadResult;

/**
 * Interface for notifying the listener of changes
 * to the status of the Upload Queue.
 *
 */
public interface UploadQueueListener {
	/**
	 * Called when the upload becomes active.
	 *
	 * @param item The upload item that is now active.
	 */
	void onUploadStarted(QueueItem item);

	/**
	 * Called when the upload has been successful.
	 *
	 * @param item The upload item that has now successfully completed.
	 */
	void onUploadSuccess(QueueItem item);

	/**
	 * Called to update the status of the upload.
	 *
	 * @param queueItem The active upload item to be updated
	 * @param bytesUploaded The current number of bytes that have been uploaded in this upload attempt.
	 * @param size The total size of the file being uploaded.
	 */
	void onUploadUpdate(QueueItem queueItem, int bytesUploaded, int size);

	/**
	 * Called when an upload has failed.
	 *
	 * @param result The result of the upload attempt.
	 * @param item The upload item that has now failed.
	 * @param willRetry Flag indicating if the item will be automatically retried or not.
	 */
	void onUploadFailed(UploadResult result, QueueItem item, boolean willRetry);

}
