/*
 * Progress event that AlbumChunkedUploadTask sends to its listeners, adding whether a whole chunk
 * has just finished and the upload id that can resume the upload.
 */
package com.bellazo.api.task;

import com.bellazo.api.core.FileUploadProgressEvent;

public class ChunkedUploadProgressEvent extends FileUploadProgressEvent 
{
	private static final long serialVersionUID = -7367031296540271441L;
	
	private boolean chunkUpdate;
	
	private String uploadId;
	
	public ChunkedUploadProgressEvent(AlbumChunkedUploadTask source, String filePath, int bytesSent, int percentComplete, boolean chunkUpdate, String uploadId)
	{
		super(source, filePath, bytesSent, percentComplete);
		
		this.chunkUpdate = chunkUpdate;
		// The upload id is null until the first chunk succeeds, and null again after the upload
		// restarts from position zero.
		this.uploadId = uploadId;
	}
	
	public boolean isChunkUpdate()
	{
		return this.chunkUpdate;
	}
	
	public String getUploadId()
	{
		return this.uploadId;
	}
}
