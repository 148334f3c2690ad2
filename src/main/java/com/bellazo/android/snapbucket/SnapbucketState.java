/*
 * Holds mutable session state for one image being worked on and moves it across a Parcel: current
 * and original image Uris, preview bitmaps, chosen sets, capture location and orientation, preview
 * size and a snap id. writeToParcel and the Parcel constructor must keep the same field order, and
 * CREATOR feeds that constructor when Android rebuilds the object. Some setters clear derived
 * fields: setOriginalUri wipes the working, preview and current image values, and
 * setCurrentPreviewSet drops the current preview bitmap. Callers therefore set the original first
 * and the values derived from it afterwards.
 */
package com.bellazo.android.snapbucket;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bellazo.android.commons.location.GeoData;
import com.bellazo.android.snapbucket.supplier.SetId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapbucketState implements Parcelable {

    private static final Logger logger = LoggerFactory.getLogger(SnapbucketState.class);

	/**
	 * Written to a parcel by constant name, with null sent as a null string; readParcel maps the
	 * name back through valueOf, so renaming a constant makes an older stored name throw
	 * IllegalArgumentException on read.
	 */
	public enum ImageSource {
		ALBUM_ROLL, CAMERA, MY_SNAPS;

        public static void writeParcel(ImageSource value, Parcel out) {
            String stringValue = null;
            if (value != null) {
                stringValue = value.name();
            }
            out.writeString(stringValue);
        }

        public static ImageSource readParcel(Parcel in) {
            String stringValue = in.readString();
            return stringValue == null ? null : ImageSource.valueOf(stringValue);
        }
	}

	/**
	 * Android uses this to rebuild instances from a Parcel; createFromParcel hands off to the
	 * protected Parcel constructor.
	 */
	public static Parcelable.Creator<SnapbucketState> CREATOR = new Parcelable.Creator<SnapbucketState>() {
		public SnapbucketState createFromParcel(Parcel in) {
			return new SnapbucketState(in);
		}
		public SnapbucketState[] newArray(int size) {
			return new SnapbucketState[size];
		}
	};

	private Uri currentUri;
	private Uri currentMediaStoreUri;
	/**
	 * The preview bitmaps and originalPreviewUri live in memory only; writeToParcel skips them, so
	 * they are null after the object is rebuilt from a parcel.
	 */
	private Bitmap currentPreviewImage;
	private SetId currentSet;
	private Bitmap originalPreviewImage;
	private Uri originalPreviewUri;
	private Uri originalMediaStoreUri;
	private Uri originalUri;
	private Uri originalWorkingUri;
	private SetId currentPreviewSet;
	private int snapId;
	private ImageSource imageSource;
	private GeoData captureLocation;
	private int previewWidth;
	private int previewHeight;
	private DeviceOrientation captureOrientation;
	private int rotationUsed;
	private boolean appStarted;

	public SnapbucketState() {
		// NOOP
	}

	protected SnapbucketState(Parcel in) {
		// The class's own loader lets readParcelable instantiate app types such as SetId and
		// GeoData; every read below mirrors writeToParcel's order, and one mismatch shifts every
		// later field.
		ClassLoader parentClassLoader = getClass().getClassLoader();
		// Booleans travel as ints, and only 1 reads back as true.
		appStarted = parcelIntToBoolean(in.readInt());
		currentSet = in.readParcelable(parentClassLoader);
		currentPreviewSet = in.readParcelable(parentClassLoader);
		currentUri = in.readParcelable(parentClassLoader);
		currentMediaStoreUri = in.readParcelable(parentClassLoader);
		originalUri = in.readParcelable(parentClassLoader);
		originalMediaStoreUri = in.readParcelable(parentClassLoader);
		originalWorkingUri = in.readParcelable(parentClassLoader);
		captureOrientation = DeviceOrientation.readParcel(in);
		imageSource = ImageSource.readParcel(in);
		captureLocation = in.readParcelable(parentClassLoader);
		previewWidth = in.readInt();
		previewHeight = in.readInt();
		rotationUsed = in.readInt();
		snapId = in.readInt();
	}

	@Override
	public int describeContents() {
		// 0 because nothing written here is a file descriptor.
		return 0;
	}

	public boolean wasAppStarted() {
		return appStarted;
	}

	public void setAppStarted(boolean appStarted) {
		this.appStarted = appStarted;
	}

	public GeoData getCaptureLocation() {
		return captureLocation;
	}

	public void setCaptureLocation(GeoData captureLocation) {
		this.captureLocation = captureLocation;
	}

	public DeviceOrientation getCaptureOrientation() {
		return this.captureOrientation;
	}

	public void setCaptureOrientation(DeviceOrientation orientation) {
		this.captureOrientation = orientation;
	}

	public SetId getCurrentSet() {
		return currentSet;
	}

	public void setCurrentSet(SetId currentSet) {
		this.currentSet = currentSet;
	}

	public Bitmap getCurrentPreviewImage() {
		return currentPreviewImage;
	}

	public void setCurrentPreviewImage(Bitmap currentPreviewImage) {
		this.currentPreviewImage = currentPreviewImage;
	}

	public Uri getCurrentUri() {
		return currentUri;
	}

	public void setCurrentUri(Uri currentUri) {
		this.currentUri = currentUri;
	}

	public Uri getCurrentMediaStoreUri() {
		return currentMediaStoreUri;
	}

	public void setCurrentMediaStoreUri(Uri currentMediaStoreUri) {
		this.currentMediaStoreUri = currentMediaStoreUri;
	}

	public ImageSource getImageSource() {
		return this.imageSource;
	}

	public void setImageSource(ImageSource source) {
		this.imageSource = source;
	}

	public Bitmap getOriginalPreviewImage() {
		return originalPreviewImage;
	}

	public void setOriginalPreviewImage(Bitmap originalPreviewImage) {
		this.originalPreviewImage = originalPreviewImage;
	}

	public Uri getOriginalPreviewUri() {
		return originalPreviewUri;
	}

	public void setOriginalPreviewUri(Uri originalPreviewUri) {
		this.originalPreviewUri = originalPreviewUri;
	}

	public Uri getOriginalUri() {
		return originalUri;
	}

	public void setOriginalUri(Uri originalUri) {
		// A new original makes everything derived from the old one stale, so the preview Uri and
		// bitmap, working Uri, current Uri and current preview bitmap are cleared; both media
		// store Uris, the sets and the location are left as they were.
		this.originalUri = originalUri;
		this.originalPreviewUri = null;
		this.originalPreviewImage = null;
		this.originalWorkingUri = null;
		setCurrentUri(null);
		this.currentPreviewImage = null;
	}

	public Uri getOriginalMediaStoreUri() {
		return originalMediaStoreUri;
	}

	public void setOriginalMediaStoreUri(Uri originalMediaStoreUri) {
		this.originalMediaStoreUri = originalMediaStoreUri;
	}

	public Uri getOriginalWorkingUri() {
		return originalWorkingUri;
	}

	public void setOriginalWorkingUri(Uri originalWorkingUri) {
		this.originalWorkingUri = originalWorkingUri;
	}

	public SetId getCurrentPreviewSet() {
		return this.currentPreviewSet;
	}

	public void setCurrentPreviewSet(SetId previewSet) {
		this.currentPreviewSet = previewSet;
		// The cached bitmap was rendered for the previous set, so it is dropped along with it.
		this.currentPreviewImage = null;
	}

	public Rect getPreviewSize() {
		return new Rect(0, 0, this.previewWidth, this.previewHeight);
	}

	/**
	 * Only right and bottom are kept, so the rect is treated as anchored at 0,0: Rect(10, 10, 110,
	 * 60) stores width 110 and height 60, and getPreviewSize then returns Rect(0, 0, 110, 60);
	 * null stores 0 by 0.
	 */
	public void setPreviewSize(Rect size) {
		if (size != null) {
			this.previewWidth = size.right;
			this.previewHeight = size.bottom;
		} else {
			this.previewWidth = 0;
			this.previewHeight = 0;
		}
	}

	public int getSnapId() {
		return snapId;
	}

	public void setSnapId(int snapId) {
		this.snapId = snapId;
	}

	public boolean isCurrentOriginal() {
		// False whenever originalUri is null, even when currentUri is null too; otherwise the two
		// are compared with Uri.equals.
		return this.originalUri != null && this.originalUri.equals(currentUri);
	}

	private boolean parcelIntToBoolean(int value) {
		return value == 1;
	}

	private int booleanToParcel(boolean value) {
		return (value ? 1 : 0);
	}

	/**
	 * Leaves appStarted, captureOrientation and rotationUsed unchanged, so those values carry over
	 * past a reset.
	 */
	public void reset() {
		this.captureLocation = null;
		this.currentMediaStoreUri = null;
		this.currentPreviewImage = null;
		this.currentPreviewSet = null;
		this.currentSet = null;
		this.currentUri = null;
		this.imageSource = null;
		this.originalMediaStoreUri = null;
		this.originalPreviewImage = null;
		this.originalPreviewUri = null;
		this.originalWorkingUri = null;
		this.previewWidth = 0;
		this.previewHeight = 0;
		this.snapId = 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(booleanToParcel(this.appStarted));
		dest.writeParcelable(this.currentSet, 0);
		dest.writeParcelable(this.currentPreviewSet, 0);
		dest.writeParcelable(this.currentUri, 0);
		dest.writeParcelable(this.currentMediaStoreUri, 0);
		dest.writeParcelable(this.originalUri, 0);
		dest.writeParcelable(this.originalMediaStoreUri, 0);
		dest.writeParcelable(this.originalWorkingUri, 0);
		DeviceOrientation.writeParcel(this.captureOrientation, dest);
        ImageSource.writeParcel(this.imageSource, dest);
		dest.writeParcelable(this.captureLocation, 0);
		dest.writeInt(this.previewWidth);
		dest.writeInt(this.previewHeight);
		dest.writeInt(this.rotationUsed);
		dest.writeInt(this.snapId);
	}
}
