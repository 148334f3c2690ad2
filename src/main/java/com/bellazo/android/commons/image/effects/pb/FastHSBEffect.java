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
import com.bellazo.android.commons.utils.Image;

public class FastHSBEffect extends AbstractEffect {
	// DEFAULTS MUST NOT CHANGE SINCE THEY DEFINE BASE LINE
	private static final int DEFAULT_HUE = 0;
	/**
	 * Each default leaves colors unchanged, which is what lets isChange skip the matrix pass.
	 */
	private static final float DEFAULT_SATURATION = 1;
	private static final float DEFAULT_BRIGHTNESS = 1;
	
	// PARAMS
	private int hue = DEFAULT_HUE;
	private float saturation = DEFAULT_SATURATION;
	private float brightness = DEFAULT_BRIGHTNESS;
	
	public void setHue(int hue) {
		this.hue = hue;
	}

	public void setSaturation(float saturation) {
		this.saturation = saturation;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

	@Override
	public Bitmap applyEffect(final Bitmap src) {
		Bitmap dest = null;
		
		try {
			dest = makeWritableImage(src);

			final Canvas c = new Canvas(dest);
			// Copy first so that dest is correct even when isChange is false.
			c.drawBitmap(src, new Matrix(), Image.highQualityPaint());
			
			// apply matrices only if something changes
			if (isChange()) {
				applyMatrices(c, dest);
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
		return DEFAULT_HUE != hue || DEFAULT_SATURATION != saturation || DEFAULT_BRIGHTNESS != brightness;
	}
	
	/**
	 * Apply ColorMatrices for changes to the hue (rotation in YUV space),
	 * saturation (postconcat), and brightness (postconcat).
	 */
	protected void applyMatrices(Canvas c, Bitmap image) {
		// hue-saturation-brightness matrix
		ColorMatrix cm = new ColorMatrix();
		
		ColorMatrix hueMatrix = new ColorMatrix();
		// Hue: convert to YUV, rotate about channel 0 (Y) by hue degrees so luma stays, then
		// convert back.
		cm.setRGB2YUV();
		hueMatrix.setRotate(0, hue);
		cm.postConcat(hueMatrix);
		hueMatrix.setYUV2RGB();
		cm.postConcat(hueMatrix);

		// saturation
		ColorMatrix satMatrix = new ColorMatrix();
		satMatrix.setSaturation(saturation);
		// Saturation is applied after hue; 0 gives gray, and 1 leaves color unchanged.
		cm.postConcat(satMatrix);

		// brightness
		ColorMatrix brightMatrix = new ColorMatrix();
		brightMatrix.set(new float[] { 
				brightness, 0, 0, 0, 0, 
				0, brightness, 0, 0, 0, 
				0, 0, brightness, 0, 0, 0, 
				0, 0, 1, 0 });
		
		// Brightness comes last and scales RGB only; the alpha row is identity.
		cm.postConcat(brightMatrix);

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		// use high quality paint
		Paint p = Image.highQualityPaint();
		p.setColorFilter(filter);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		// paint same as image size so use an identity matrix
		c.drawBitmap(image, new Matrix(), p);
	}

}
