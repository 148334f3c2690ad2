/*
 * A Parcelable request base holding a source URI and an optional target size. Subclasses write
 * their own fields after calling super.writeToParcel, and read them after super(in). Only the
 * width and height cross the Parcel, so a target Rect always comes back anchored at 0,0.
 */
package com.bellazo.android.snapbucket.service;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base request sent to the image processing service
 */
public class ImageProcessingRequest implements Parcelable
{
	public static Parcelable.Creator<ImageProcessingRequest> CREATOR = new Parcelable.Creator<ImageProcessingRequest>()
	{
		@Override
		public ImageProcessingRequest createFromParcel(Parcel in)
		{
			return new ImageProcessingRequest(in);
		}
		
		@Override
		public ImageProcessingRequest[] newArray(int size)
		{
			return new ImageProcessingRequest[size];
		}
	};
	
	private Uri sourceUri;
	
	private Rect targetSize;
	
	public ImageProcessingRequest(Uri sourceUri, Rect targetSize)
	{
		this.sourceUri = sourceUri;
		this.targetSize = targetSize;
	}
	
	protected ImageProcessingRequest(Parcel in)
	{
		ClassLoader cl = getClass().getClassLoader();
		sourceUri = in.readParcelable(cl);
		
		int width = in.readInt();
		int height = in.readInt();
		
		// If either value is -1, targetSize stays null.
		if (width != -1 && height != -1)
		{
			targetSize = new Rect(0, 0, width, height);
		}
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	public Uri getSourceUri()
	{
		return sourceUri;
	}
	
	public Rect getTargetSize()
	{
		return targetSize;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// -1/-1 stands for no target size. Example: Rect(10, 20, 110, 220) writes 100 and 200 and
		// reads back as Rect(0, 0, 100, 200).
		int width = -1;
		int height = -1;
		
		if (targetSize != null)
		{
			width = targetSize.width();
			height = targetSize.height();
		}
		
		// The order of URI, width, height must match the Parcel constructor.
		dest.writeParcelable(sourceUri, 0);
		dest.writeInt(width);
		dest.writeInt(height);
	}
}
