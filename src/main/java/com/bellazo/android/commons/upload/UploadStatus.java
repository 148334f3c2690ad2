package com.bellazo.android.commons.upload;

/** 
 * <p>Enum used to represent the current status of the processing of an {@link QueueItem}.
 */
public enum UploadStatus {
	
	/**
	 * Appending new constants at the end keeps existing ordinals unchanged.
	 */
	ON_HOLD, CANCELLED, PENDING, WAITING_FOR_NETWORK, RETRYING, UPLOADING, FINISHED, FAILED, AWAITING_CONFIRMATION
	
}
