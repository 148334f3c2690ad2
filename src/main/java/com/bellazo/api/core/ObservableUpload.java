package com.bellazo.api.core;

/**
 * An upload whose progress can be watched while it is being sent.
 */
public interface ObservableUpload {

	int getBytesSent();

	int getTotalBytes();
}
