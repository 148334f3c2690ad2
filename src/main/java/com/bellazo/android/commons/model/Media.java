/*
 * Wraps the API media model so it can be passed through Android Parcels and rebuilt by CREATOR.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order.
 * asCommonsMedia turns any API Media into this type by copying its fields, so callers can parcel
 * media that did not start out as this subclass.
 */
package com.bellazo.android.commons.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bellazo.android.commons.utils.ParcelUtil;

public class Media extends com.bellazo.api.service.model.Media implements Parcelable {

	private static final long serialVersionUID = 8204184969873349676L;

	public static Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
		@Override
		public Media createFromParcel(Parcel in) {
			return new Media(in);
		}

		@Override
		public Media[] newArray(int size) {
			return new Media[size];
		}
	};

	/**
	 * Returns the argument itself if it is already this subclass, otherwise a new instance with
	 * the fourteen listed fields copied; a null argument fails the instanceof test and then throws
	 * NullPointerException at the first getter.
	 */
	public static Media asCommonsMedia(com.bellazo.api.service.model.Media other) {
		final Media result;
		if (other instanceof Media) {
			result = (Media) other;
		} else {
			result = new Media();
			result.setBrowseUrl(other.getBrowseUrl());
			result.setCommentCount(other.getCommentCount());
			result.setLikesCount(other.getLikesCount());
			result.setMobileVideoUrl(other.getMobileVideoUrl());
			result.setName(other.getName());
			result.setPublic(other.isPublic());
			result.setShortUrl(other.getShortUrl());
			result.setSponsored(other.isSponsored());
			result.setThumbUrl(other.getThumbUrl());
			result.setTitle(other.getTitle());
			result.setType(other.getType());
			result.setUploadDate(other.getUploadDate());
			result.setUrl(other.getUrl());
			result.setUsername(other.getUsername());
		}
		return result;
	}

	public Media() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes, so a field added or moved in one method
	 * must be matched in the other, or every later value is read from the wrong slot.
	 */
	private Media(Parcel in) {
		setBrowseUrl(in.readString());
		setCommentCount(in.readInt());
		setLikesCount(in.readInt());
		setMobileVideoUrl(in.readString());
		setName(in.readString());
		setPublic(ParcelUtil.readBooleanObject(in));
		setShortUrl(in.readString());
		setSponsored(ParcelUtil.readBooleanPrimitive(in));
		setThumbUrl(in.readString());
		setTitle(in.readString());
		// Type travels as its ordinal, so reordering the enum's constants makes previously written
		// parcels decode to a different type: ordinal 1 always maps to whichever constant is
		// currently second.
		setType(Type.values()[in.readInt()]);
		setUploadDate(ParcelUtil.readDate(in));
		setUrl(in.readString());
		setUsername(in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getBrowseUrl());
		out.writeInt(getCommentCount());
		out.writeInt(getLikesCount());
		out.writeString(getMobileVideoUrl());
		out.writeString(getName());
		ParcelUtil.writeBooleanObject(out, isPublic());
		out.writeString(getShortUrl());
		ParcelUtil.writeBooleanPrimitive(out, isSponsored());
		out.writeString(getThumbUrl());
		out.writeString(getTitle());
		// getType() must not be null here, since ordinal() is called on it directly.
		out.writeInt(getType().ordinal());
		ParcelUtil.writeDate(out,getUploadDate());
		out.writeString(getUrl());
		out.writeString(getUsername());
	}
}
