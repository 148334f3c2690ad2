package com.bellazo.api.core;

/**
 * Receives progress events while an upload is being sent.
 */
public interface IFileUploadProgressEventListener {

	void fileUploadProgressUpdate(FileUploadProgressEvent evt);
}
