package com.bellazo.android.commons.upload;

import android.location.Location;
import android.net.Uri;

/**
 * An item queued for upload; getQueueId is the key by which confirmation tasks and failure counts
 * are tracked.
 */
public interface QueueItem {

	/**
	 * Get the description of the item that will be used for 
	 * descriptions in the upload process
	 * @return a readable description for human consumption of the contents of the file
	 */
	String getDescription();
	String getTitle();
	String getAlbum();
	long getQueueId();
	Uri getMediaUri();
	Location getLocation();
	String getFilename();
	String getUsername();
}
