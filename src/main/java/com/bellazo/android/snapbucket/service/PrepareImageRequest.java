/*
 * Parcelable request for preparing an image, adding the source type and the capture orientation to
 * the base request's source URI and target size. writeToParcel writes the base fields first, then
 * the source type, then the orientation. The private Parcel constructor reads them back in that
 * exact order, so the two must be changed together.
 */
package com.bellazo.android.snapbucket.service;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bellazo.android.snapbucket.DeviceOrientation;
import com.bellazo.android.snapbucket.SnapbucketState;

public class PrepareImageRequest extends ImageProcessingRequest {
	private SnapbucketState.ImageSource sourceType;
	private DeviceOrientation captureOrientation;
	
	/**
	 * The capture orientation is only used for CAMERA sources.
	 */
	public PrepareImageRequest(Uri sourceUri, Rect targetSize, SnapbucketState.ImageSource sourceType, DeviceOrientation captureOrientation) {
		super(sourceUri, targetSize);
		this.sourceType = sourceType;
		this.captureOrientation = captureOrientation;
	}
	
	public DeviceOrientation getCaptureOrientation() {
		return captureOrientation;
	}
	
	public SnapbucketState.ImageSource getSourceType() {
		return sourceType;
	}
	
	///
	/// P A R C E L   S T U F F
	///
	
	public static Parcelable.Creator<PrepareImageRequest> CREATOR = new Parcelable.Creator<PrepareImageRequest>() {
		public PrepareImageRequest createFromParcel(Parcel in) {
			return new PrepareImageRequest(in);
		}

		public PrepareImageRequest[] newArray(int size) {
			return new PrepareImageRequest[size];
		}
	};
	
	private PrepareImageRequest(Parcel in) {
		super(in);
		sourceType = SnapbucketState.ImageSource.readParcel(in);
		captureOrientation = DeviceOrientation.readParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The enum helpers write these values; a null value is handled however those helpers
		// handle it.
		SnapbucketState.ImageSource.writeParcel(sourceType, dest);
		DeviceOrientation.writeParcel(captureOrientation, dest);
	}
}
