/*
 * Converts a bitmap to gray by drawing it through a color-matrix filter into a writable bitmap,
 * then offers the input for recycling.
 */
package com.bellazo.android.commons.image.effects.pb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bellazo.android.commons.image.effects.AbstractEffect;

public class GrayscaleEffect extends AbstractEffect {
	
	/**
	 * The red, green and blue output rows share the same weights, so every channel gets 0.3086R +
	 * 0.6094G + 0.082B. The weights sum to 1, so white stays 255, and pure red gives about 79 in
	 * each channel. Alpha passes through.
	 */
	private ColorMatrix matrix = new ColorMatrix(new float[] {
			// luminance weights for red, green and blue
			.3086f, .6094f, .082f, 0, 0, 
			.3086f, .6094f, .082f, 0, 0, 
			.3086f, .6094f, .082f, 0, 0,
			0, 0, 0, 1, 0, 
			0, 0, 0, 0, 1, 
	});

	public Bitmap applyEffect(final Bitmap src) {
		Bitmap dest = null;
		
		try {
			dest = makeWritableImage(src);
	
	        final Canvas c = new Canvas(dest);
	        final Paint p = new Paint();
	        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
	        p.setColorFilter(filter);
	        // paint same as image size so use an identity matrix
	        c.drawBitmap(src, new Matrix(), p);
		} finally {
		    // This runs in finally, so the input is offered for recycling even when drawing
		    // throws.
		    if (recycleOriginal(src, dest)) {
		    	System.gc();
		    }
		}
		
		return dest;
	}
	
}
