package com.bellazo.android.commons.image.effects;

import android.graphics.Bitmap;

/**
 * Callers must use the returned bitmap, which may be src itself. src may also have been recycled.
 */
public interface ImageEffect {

	/**
	 * Applies the image effect to the src image.
	 */
	public Bitmap applyEffect(Bitmap src);
	
	/**
	 * Cancels the operation
	 */
	public void cancel();
	
	/**
	 * Set the width and height of the image
	 */
	public void setSize(int width, int height);

}
