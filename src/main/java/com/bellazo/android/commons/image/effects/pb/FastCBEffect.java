package com.bellazo.android.commons.image.effects.pb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.bellazo.android.commons.image.effects.AbstractEffect;

public class FastCBEffect extends AbstractEffect {

	// DEFAULTS
	private static float DEFAULT_CONTRAST = 1;
	/**
	 * A default of 1 is the identity for both matrices, and isChange compares against these
	 * defaults exactly.
	 */
	private static float DEFAULT_BRIGHTNESS = 1;

	// PARAMS
	private float contrast = DEFAULT_CONTRAST;
	private float brightness = DEFAULT_BRIGHTNESS;

	public void setContrast(float contrast) {
		this.contrast = contrast;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}
	
	public Bitmap applyEffect(final Bitmap src) {
		Bitmap dest = null;
		
		try {
			dest = makeWritableImage(src);

			final Canvas c = new Canvas(dest);
			// Copies src into dest so that dest holds the image even when no adjustment is made.
			c.drawBitmap(src, new Matrix(), new Paint());
			
			// apply matrices only if something changes
			if (isChange()) {
				// Draws src through the color filter, replacing the copy made above.
				applyMatrices(c, src);
			}
			
		} finally {
			// no need for src anymore
			if (recycleOriginal(src, dest)) {
				System.gc();
			}
		}
		
		return dest;
	}

	/**
	 * Determine if anything in the color space changes by this effect
	 */
	protected boolean isChange() {
		// Exact float comparison: any value other than 1, however close, triggers the matrix pass.
		return DEFAULT_CONTRAST != contrast || DEFAULT_BRIGHTNESS != brightness;
	}

	/**
	 * Apply ColorMatrices for changes to the contrast (scale and translate)
	 * and brightness (postconcat).
	 */
	protected void applyMatrices(Canvas c, Bitmap image) {
		/**
		 * <pre>
		 *Contrast adjustment
		 * 
		 *c=contrast (1 is identity 0 to inf)
		 *Rsrc,Grsc,Bsrc=destination color
		 * 
		 *Rdst = Rsrc * c + 255/2 (1 - c)
		 *Gdst = Grsc * c + 255/2 (1 - c)
		 *Bdst = Bsrc * c + 255/2 (1 - c)
		 * 
		 *translate into matrix
		 * 
		 *[Rdst]   [ c, 0, 0, 0][Rsrc] + [( 255/2 (1 - c ) )]
		 *[GDst]   [ 0, c, 0, 0][Gsrc]   [( 255/2 (1 - c ) )]
		 *[Bdst]   [ 0, 0, c, 0][Bsrc]   [( 255/2 (1 - c ) )]
		 *[Adst]   [ 0, 0, 0, 1][Asrc]   [       0          ]
		 * 
		 *Brightness adjustment
		 * 
		 *b=brightness (0 to inf)
		 *Rsrc,Grsc,Bsrc=destination color
		 * 
		 *[Rdst]   [ b, 0, 0, 0][Rsrc]
		 *[GDst]   [ 0, b, 0, 0][Gsrc]
		 *[Bdst]   [ 0, 0, b, 0][Bsrc]
		 *[Adst]   [ 0, 0, 0, 1][Asrc]
		 * </pre>
		 */

		ColorMatrix cbMatrix = new ColorMatrix();
		// contrast
		float translate = ((-.5f * contrast) + .5f) * 255.f;
		// translate keeps mid-gray fixed. Contrast 1.5 gives -63.75, so 128 maps to 128.25 while
		// 200 maps to 236.25.
		float[] contrastMatrix = new float[] { 
				contrast, 0, 0, 0, translate, 
				0, contrast, 0, 0, translate, 
				0, 0, contrast, 0, translate, 
				0, 0, 0, 1, 0 };
		cbMatrix.set(contrastMatrix);

		// brightness
		ColorMatrix bMatrix = new ColorMatrix();
		bMatrix.set(new float[] { 
				brightness, 0, 0, 0, 0, 
				0, brightness, 0, 0, 0, 
				0, 0, brightness, 0, 0, 0, 
				0, 0, 1, 0 });

		// apply matrices
		cbMatrix.postConcat(bMatrix);

		// cbMatrix now applies contrast first, then brightness scaling on that result.
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cbMatrix);
		Paint p = new Paint();
		p.setColorFilter(filter);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		// paint same as image size so use an identity matrix
		c.drawBitmap(image, new Matrix(), p);
	}
	
}
