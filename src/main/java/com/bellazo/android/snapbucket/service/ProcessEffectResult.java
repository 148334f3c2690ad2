package com.bellazo.android.snapbucket.service;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bellazo.android.snapbucket.supplier.SetId;

/**
 * Parcelable result of applying an effect, adding the media URI and the effect set to the base
 * result. The set is written before the media URI, and the protected Parcel constructor reads them
 * in that same order.
 */
public class ProcessEffectResult extends ImageProcessingResult {
	private Uri mediaUri;
	private SetId set;

	public ProcessEffectResult(boolean success) {
		super(success);
	}

	///
	/// P A R C E L   S T U F F
	///
	
	public static Parcelable.Creator<ProcessEffectResult> CREATOR = new Parcelable.Creator<ProcessEffectResult>() {
		public ProcessEffectResult createFromParcel(Parcel in) {
			return new ProcessEffectResult(in);
		}

		public ProcessEffectResult[] newArray(int size) {
			return new ProcessEffectResult[size];
		}
	};
	
	// used by Parcel creator
	protected ProcessEffectResult(Parcel in) {
		super(in);
		// This class's loader lets the app's SetId type be found; both values may come back null
		// if they were unset when written.
		ClassLoader loader = getClass().getClassLoader();
		set = (SetId) in.readParcelable(loader);
		mediaUri = (Uri) in.readParcelable(loader);
	}
	
	public Uri getMediaUri() {
		return mediaUri;
	}
	
	public void setMediaUri(Uri mediaUri) {
		this.mediaUri = mediaUri;
	}
	
	public SetId getSet() {
		return set;
	}
	
	public void setSet(SetId set) {
		this.set = set;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// This order, set before media URI, must match the reads in the Parcel constructor.
		dest.writeParcelable(set, 0);
		dest.writeParcelable(mediaUri, 0);
	}


}
