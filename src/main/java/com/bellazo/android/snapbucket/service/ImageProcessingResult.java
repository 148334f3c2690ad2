/*
 * Outcome of one image processing request: a success flag, result and source URIs, a
 * ProcessingError and a message. ImageProcessingClient reads it from reply Bundles under "result",
 * and also builds it locally with an error set for timeouts and remote failures. The Parcel
 * constructor and writeToParcel handle the same five fields in the same order.
 */
package com.bellazo.android.snapbucket.service;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bellazo.android.snapbucket.task.ImageProcAsyncTask;

/**
 * Result of an image processing request
 */
public class ImageProcessingResult implements Parcelable
{
	public static Parcelable.Creator<ImageProcessingResult> CREATOR = new Parcelable.Creator<ImageProcessingResult>()
	{
		@Override
		public ImageProcessingResult createFromParcel(Parcel in)
		{
			return new ImageProcessingResult(in);
		}
		
		@Override
		public ImageProcessingResult[] newArray(int size)
		{
			return new ImageProcessingResult[size];
		}
	};
	
	private boolean success;
	
	private Uri resultUri;
	
	private Uri sourceUri;
	
	private ImageProcAsyncTask.ProcessingError processingError;
	
	private String errorMessage;
	
	/**
	 * Only the flag is set, and every other field stays null until a setter runs.
	 */
	public ImageProcessingResult(boolean success)
	{
		this.success = success;
	}
	
	protected ImageProcessingResult(Parcel in)
	{
		ClassLoader cl = getClass().getClassLoader();
		
		// Written as 1 or 0, and any value other than 1 reads as false.
		success = in.readInt() == 1;
		resultUri = (Uri) in.readParcelable(cl);
		sourceUri = (Uri) in.readParcelable(cl);
		// ProcessingError.readParcel and writeParcel must agree on the encoding, and this read has
		// to stay between the URIs and the message.
		processingError = ImageProcAsyncTask.ProcessingError.readParcel(in);
		errorMessage = in.readString();
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	public boolean isSuccess()
	{
		return success;
	}
	
	public ImageProcAsyncTask.ProcessingError getError()
	{
		return processingError;
	}
	
	public void setError(ImageProcAsyncTask.ProcessingError processingError)
	{
		this.processingError = processingError;
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}
	
	public Uri getResultUri()
	{
		return resultUri;
	}
	
	public void setResultUri(Uri resultUri)
	{
		this.resultUri = resultUri;
	}
	
	public Uri getSourceUri()
	{
		return sourceUri;
	}
	
	public void setSourceUri(Uri sourceUri)
	{
		this.sourceUri = sourceUri;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The field order here must match the Parcel constructor exactly, or every later field
		// reads wrongly.
		dest.writeInt(success ? 1 : 0);
		dest.writeParcelable(resultUri, 0);
		dest.writeParcelable(sourceUri, 0);
		ImageProcAsyncTask.ProcessingError.writeParcel(processingError, dest);
		dest.writeString(errorMessage);
	}
}
