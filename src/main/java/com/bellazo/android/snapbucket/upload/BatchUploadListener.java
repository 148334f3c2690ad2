/*
 * Callbacks that BatchUpload forwards for each item's start, progress and completion, plus one
 * batchCompleted when the batch stops; each passes the BatchUpload so its getters can be read.
 */
package com.bellazo.android.snapbucket.upload;

import com.bellazo.android.commons.upload.UploadResult;
import com.bellazo.api.core.FileUploadProgressEvent;
import com.bellazo.api.service.model.Media;

public interface BatchUploadListener {
	public void onUploadStarted(BatchUpload batchUpload,long id);
	public void onUploadProgress(BatchUpload batchUpload, long id, FileUploadProgressEvent fupe);
	public void onUploadCompleted(BatchUpload batchUpload,long id, UploadResult result, Media m);
	public void batchCompleted(BatchUpload upload);
}
