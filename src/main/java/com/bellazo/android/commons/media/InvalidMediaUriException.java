/*
 * Checked exception for a media Uri judged invalid; the message embeds the Uri and getUri returns
 * it to the handler.
 */
package com.bellazo.android.commons.media;

import android.net.Uri;

public class InvalidMediaUriException extends Exception {

	private static final long serialVersionUID = 1118611143260351939L;

	private Uri uri;
	
	public InvalidMediaUriException(Uri uri){
		super("Invalid media URI: " + uri);
		this.uri = uri;
	}

	public Uri getUri(){
		return uri;
	}

	
}
