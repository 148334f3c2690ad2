package com.bellazo.api.core;

import java.util.Date;

/**
 * An upload whose progress can be watched while it is being sent.
 */
public interface ObservableUpload {

	int getBytesSent();

	int getTotalBytes();

	/**
	 * When sending began, or null before it begins.
	 */
	Date getStartTime();
}
