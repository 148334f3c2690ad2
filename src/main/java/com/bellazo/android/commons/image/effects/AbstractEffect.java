/*
 * Shared base for bitmap effects. Cancellation is a volatile flag set by cancel() and polled by
 * checkCancelled, which throws EffectCancelledException to unwind the effect. Subclasses'
 * applyEffect gets a target from makeWritableImage, either the source itself or a new bitmap. It
 * releases the source in a finally through recycleOriginal, which never recycles the bitmap being
 * returned.
 */
package com.bellazo.android.commons.image.effects;

import android.graphics.Bitmap;

import com.bellazo.android.commons.utils.Image;

public abstract class AbstractEffect 
	implements ImageEffect
{

	/**
	 * Volatile so a cancel() from another thread is seen by the polling loop.
	 */
	protected volatile boolean cancelled;
	protected int width;
	protected int height;
	
	@Override
	public void cancel()
	{
		cancelled = true;
	}
	
	protected boolean canRecycleOriginal()
	{
		return true;
	}

	protected boolean cloneOriginal()
	{
		return false;
	}
		
	protected Bitmap createCompatibleDestImage(Bitmap src)
	{
		return Image.createBitmap(getClass().getSimpleName()+".createCompatibleDestImage()", src.getWidth(), src.getHeight(), src.getConfig());
	}
	
	protected Bitmap createCompatibleDestImage(Bitmap src, final Bitmap.Config config)
	{
		return Image.createBitmap(getClass().getSimpleName()+".createCompatibleDestImage()", src.getWidth(), src.getHeight(), config);
	}
    
    protected Bitmap createCompatibleDestImage(final int width, final int height, final Bitmap.Config config)
    {
    	return Image.createBitmap(getClass().getSimpleName()+".createCompatibleDestImage()", width, height, config);
    }
    
    protected int[] getRow(Bitmap bitmap, int y)
    {
    	int[] pixels = new int[bitmap.getWidth()];
    	bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
    	return pixels;
    }


	/**
	 * Pixels are row-major with a stride equal to the width: for width 100 and h 4 the array has
	 * 400 entries and pixel (x, y+r) sits at r*100+x.
	 */
	protected int[] getBlock(Bitmap bitmap, int y, int h)
	{
		int[] pixels = new int[bitmap.getWidth() * h];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), h);
		return pixels;
	}
    
    protected void setRow(Bitmap bitmap, int[] pixels, int y)
    {
    	bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
    }


	protected void setBlock(Bitmap bitmap, int[] pixels, int y, int h)
	{
		bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), h);
	}


	@Override
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	protected void checkCancelled()
	{
		if(cancelled) {
			throw new EffectCancelledException();
		}
	}


	/**
	 * The source is reused only when it is mutable and cloneOriginal is false; otherwise a
	 * same-size bitmap is made, and nothing here copies the source into it.
	 */
	protected Bitmap makeWritableImage(Bitmap original) 
	{
		if(!original.isMutable() || cloneOriginal()) {
			return createCompatibleDestImage(original);
		}
	
		return original;
	}


	protected boolean recycle(Bitmap original)
	{
		return recycle(original, null);
	}

	protected boolean recycle(Bitmap original, Bitmap safe)
	{
		// Skips null, already-recycled bitmaps and the safe bitmap; a true result tells callers
		// that a recycle happened.
		if(original != null && original != safe && !original.isRecycled()) {
			original.recycle();
			return true;
		}
		return false;
	}


	protected boolean recycleOriginal(Bitmap src)
	{
		return recycleOriginal(src, null);
	}

	protected boolean recycleOriginal(Bitmap src, Bitmap dst)
	{
		return canRecycleOriginal() ? recycle(src, dst) : false;
	}
	
	
}
