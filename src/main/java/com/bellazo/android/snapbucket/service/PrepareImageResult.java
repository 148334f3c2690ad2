/*
 * Parcelable result of preparing an image, adding display, media store and working URIs plus geo
 * data to the base result. Only some fields are set, depending on the source, so the missing ones
 * travel as null. writeToParcel and the private Parcel constructor must list the fields in the
 * same order: geo data, display URI, media store URI, working URI.
 */
package com.bellazo.android.snapbucket.service;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bellazo.android.commons.location.GeoData;

public class PrepareImageResult extends ImageProcessingResult {
	private Uri displayUri;
	private Uri mediaStoreUri;
	private Uri workingUri;
	private GeoData geoData;
	
	public PrepareImageResult(boolean success) {
		super(success);
	}
	
	///
	/// P A R C E L   S T U F F
	///
	
	public static Parcelable.Creator<PrepareImageResult> CREATOR = new Parcelable.Creator<PrepareImageResult>() {
		public PrepareImageResult createFromParcel(Parcel in) {
			return new PrepareImageResult(in);
		}

		public PrepareImageResult[] newArray(int size) {
			return new PrepareImageResult[size];
		}
	};
	
	// used by Parcel creator
	private PrepareImageResult(Parcel in) {
		super(in);
		// This class's own loader is used so the app's GeoData type can be found while reading.
		ClassLoader loader = getClass().getClassLoader();
		geoData = in.readParcelable(loader);
        displayUri = in.readParcelable(loader);
        mediaStoreUri = in.readParcelable(loader);
		workingUri = in.readParcelable(loader);
	}

	
	public GeoData getGeoData() {
		return geoData;
	}
	
	public void setGeoData(GeoData geoData) {
		this.geoData = geoData;
	}
	
	public Uri getDisplayUri() {
		return displayUri;
	}
	
	public void setDisplayUri(Uri displayUri) {
		this.displayUri = displayUri;
	}
	
	public Uri getMediaStoreUri() {
		return mediaStoreUri;
	}
	
	public void setMediaStoreUri(Uri mediaStoreUri) {
		this.mediaStoreUri = mediaStoreUri;
	}
	
	public Uri getWorkingUri() {
		return workingUri;
	}
	
	public void setWorkingUri(Uri workingUri) {
		this.workingUri = workingUri;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Flags of 0 are passed for each nested Parcelable; this order is the one the Parcel
		// constructor expects.
		dest.writeParcelable(geoData, 0);
		dest.writeParcelable(displayUri, 0);
		dest.writeParcelable(mediaStoreUri, 0);
		dest.writeParcelable(workingUri, 0);
	}
}
