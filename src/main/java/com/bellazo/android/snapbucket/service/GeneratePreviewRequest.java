/*
 * Carries a preview request across a Parcel. The base class writes the source URI and target size,
 * this subclass adds the rotation int after them, and the Parcel constructor reads the fields back
 * in that same order.
 */
package com.bellazo.android.snapbucket.service;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request to generate a preview thumbnail of an image
 */
public class GeneratePreviewRequest extends ImageProcessingRequest
{
	private int rotate;
	
	public static Parcelable.Creator<GeneratePreviewRequest> CREATOR = new Parcelable.Creator<GeneratePreviewRequest>()
	{
		@Override
		public GeneratePreviewRequest createFromParcel(Parcel in)
		{
			return new GeneratePreviewRequest(in);
		}
		
		@Override
		public GeneratePreviewRequest[] newArray(int size)
		{
			return new GeneratePreviewRequest[size];
		}
	};
	
	protected GeneratePreviewRequest(Parcel in)
	{
		super(in);
		// Read only after super(in) has taken the base fields, so it matches the position where
		// writeToParcel put it.
		rotate = in.readInt();
	}
	
	public GeneratePreviewRequest(Uri sourceUri, Rect targetSize, int rotate)
	{
		super(sourceUri, targetSize);
		this.rotate = rotate;
	}
	
	public int getRoate()
	{
		return rotate;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		// Written after the base fields; moving this line would break the read order in the Parcel
		// constructor.
		dest.writeInt(rotate);
	}
}
