/*
 * Carries one progress report of an upload: the file path, the bytes sent so far and the percent
 * done, with the ObservableUpload kept as the EventObject source.
 */
package com.bellazo.api.core;

import java.util.EventObject;

/**
 * Progress of an upload; the source is the upload that fired it.
 */
public class FileUploadProgressEvent extends EventObject {

	private static final long serialVersionUID = 2871304928836620071L;

	private String filePath;
	private int bytesSent;
	private int percentComplete;

	public FileUploadProgressEvent(ObservableUpload source, String filePath, int bytesSent, int percentComplete) {
		super(source);
		this.filePath = filePath;
		this.bytesSent = bytesSent;
		this.percentComplete = percentComplete;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getBytesSent() {
		return bytesSent;
	}

	public int getPercentComplete() {
		return percentComplete;
	}

	public ObservableUpload getUploadInformation() {
		// The cast works because the constructor accepts only an ObservableUpload as its source.
		return (ObservableUpload) getSource();
	}
}
