/*
 * Parcelable request for applying an effect set to a source image and storing the output. The
 * service passes each field to the effect task. It serializes, after the base fields, the set,
 * storage type, filename, quality and a register flag. The protected Parcel constructor must read
 * them in the same order as writeToParcel writes them.
 */
package com.bellazo.android.snapbucket.service;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bellazo.android.snapbucket.storage.ImageStorage;
import com.bellazo.android.snapbucket.supplier.SetId;

public class ProcessEffectRequest extends ImageProcessingRequest {
	private SetId set;
	private ImageStorage.StorageType targetStorageType;
	private String targetFilename;
	private int targetQuality;
	private boolean targetRegister;
	
	/**
	 * baseUri becomes the source URI in the base request.
	 */
	public ProcessEffectRequest(Uri baseUri, Rect targetSize, SetId set, ImageStorage.StorageType targetStorageType, String targetFilename, int targetQuality, boolean targetRegister) {
		super(baseUri, targetSize);
		this.set = set;
		this.targetStorageType = targetStorageType;
		this.targetFilename = targetFilename;
		this.targetQuality = targetQuality;
		this.targetRegister = targetRegister;
	}

	public SetId getSet() {
		return set;
	}
	
	public String getTargetFilename() {
		return targetFilename;
	}
	
	public int getTargetQuality() {
		return targetQuality;
	}
	
	public boolean getTargetRegister() {
		return targetRegister;
	}
	
	public ImageStorage.StorageType getTargetStorageType() {
		return targetStorageType;
	}
	
	///
	/// P A R C E L   S T U F F
	///
	
	public static Parcelable.Creator<ProcessEffectRequest> CREATOR = new Parcelable.Creator<ProcessEffectRequest>() {
		public ProcessEffectRequest createFromParcel(Parcel in) {
			return new ProcessEffectRequest(in);
		}

		public ProcessEffectRequest[] newArray(int size) {
			return new ProcessEffectRequest[size];
		}
	};
	
	/**
	 * Protected, so subclasses can extend the Parcel layout after these fields.
	 */
	protected ProcessEffectRequest(Parcel in) {
		super(in);
		ClassLoader loader = getClass().getClassLoader();
		set = in.readParcelable(loader);
		targetStorageType = ImageStorage.StorageType.readParcel(in);
		targetFilename = in.readString();
		targetQuality = in.readInt();
		// The flag travels as an int, and only 1 reads back as true, so any other value means
		// false.
		targetRegister = in.readInt() == 1 ? true : false;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.bellazo.android.snapbucket.service.ImageProcessingRequest#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(set, 0);
		// The storage type is written through its enum helper, and read back with the matching
		// readParcel.
		ImageStorage.StorageType.writeParcel(targetStorageType, dest);
		dest.writeString(targetFilename);
		dest.writeInt(targetQuality);
		// Booleans are written as 1 or 0 to match the read in the Parcel constructor.
		dest.writeInt(targetRegister ? 1 : 0);
	}
	
	
}
