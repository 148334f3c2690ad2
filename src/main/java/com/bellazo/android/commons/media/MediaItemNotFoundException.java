/*
 * Checked exception for a content Uri that matches no media item; only the message keeps the Uri,
 * and MediaItem.readOrientation catches it.
 */
package com.bellazo.android.commons.media;

import android.net.Uri;

public class MediaItemNotFoundException extends Exception {

	private static final long serialVersionUID = -134701267700665316L;
	
	public MediaItemNotFoundException(Uri contentUri){
		super("No MediaItem found at URI: " + contentUri);
	}

}
