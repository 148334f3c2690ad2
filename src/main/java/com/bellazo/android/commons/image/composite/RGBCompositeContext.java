/*
 * Base for row-by-row bitmap compositing: compose reads matching rows of src and dstIn, lets the
 * subclass's composeRGB blend them into dstPix, and writes that row to dstOut.
 */
package com.bellazo.android.commons.image.composite;

import android.graphics.Bitmap;

public abstract class RGBCompositeContext
{
	private float alpha;
	
	public RGBCompositeContext( float alpha ) {
		this.alpha = alpha;
	}

	public void dispose() {
	}
	
	/**
	 * Rounded x*c/255 without division, e.g. 255*255 gives 255 and 128*255 gives 128.
	 */
	static int multiply255( int x, int c ) {
		int temp = x * c + 0x80;
		return ((temp >> 8) + temp) >> 8;
	}
	
	static int clamp( int i ) {
		if ( i < 0 ) i = 0;
		else if ( i > 255 ) i = 255;
		return i;
	}
	
	public void compose( Bitmap src, Bitmap dstIn, Bitmap dstOut) {
		int x0 = 0;
		int y0 = 0;

		float alpha = this.alpha;
		
		// Sizes come from dstOut, so src and dstIn must be at least as large.
		int w = dstOut.getWidth();
		int y1 = y0 + dstOut.getHeight();
		for ( int y = y0; y < y1; y++ ) {
			int[] srcPix = new int[w];
			int[] dstPix = new int[w];
			
			/* Obtain pixel information from inputs */
			src.getPixels(srcPix, 0, w, x0, y, w, 1);
			dstIn.getPixels(dstPix, 0, w, x0, y, w, 1);

			/* compose the row */
			composeRGB(srcPix, dstPix, alpha);

			/* Output to the destination bitmap */
			dstOut.setPixels(dstPix, 0, w, x0, y, w, 1);
			
		}
	}
	
	public abstract void composeRGB(int[] srcPix, int[] dstPix, float alpha);

}
