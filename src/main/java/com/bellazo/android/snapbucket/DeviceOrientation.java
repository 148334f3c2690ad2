package com.bellazo.android.snapbucket;

import android.os.Parcel;

/**
 * The device's orientation in 90 degree steps, in clockwise order: UPRIGHT is the natural
 * position, LAYING_RIGHT is turned a quarter clockwise (lying on its right side).
 */
public enum DeviceOrientation {
	UPRIGHT, LAYING_RIGHT, UPSIDEDOWN, LAYING_LEFT;

	/**
	 * Maps an OrientationEventListener angle (clockwise from the natural position) to the nearest
	 * step; 44 gives UPRIGHT and 45 gives LAYING_RIGHT. ORIENTATION_UNKNOWN (-1) gives UPRIGHT.
	 */
	public static DeviceOrientation fromDegrees(int degrees) {
		int normalized = ((degrees % 360) + 360) % 360;
		return values()[((normalized + 45) / 90) % 4];
	}

	/**
	 * A null value is written as a null string, so readParcel gives back null.
	 */
	public static void writeParcel(DeviceOrientation value, Parcel out) {
		out.writeString(value == null ? null : value.name());
	}

	public static DeviceOrientation readParcel(Parcel in) {
		String stringValue = in.readString();
		return stringValue == null ? null : DeviceOrientation.valueOf(stringValue);
	}
}
