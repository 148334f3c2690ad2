package com.bellazo.android.commons.image.effects;

import android.graphics.Bitmap;

import com.bellazo.imgproc.ColorUtils;

/**
 * 
 * A filter for adjusting Hue, Brightness and Saturation of an image one pixel at a time.
 */
public class HSBAdjustEffect
	extends AbstractEffect
{
    
    /**
     * The defaults add no hue offset and scale saturation and brightness by 1.
     */
    public static final float HUE_FACTOR_DEFAULT = 0.0f;
    public static final float SATURATION_FACTOR_DEFAULT = 1.0f;
    public static final float BRIGHTNESS_FACTOR_DEFAULT = 1.0f;

    protected float hFactor = HUE_FACTOR_DEFAULT;
    protected float sFactor = SATURATION_FACTOR_DEFAULT;
    protected float bFactor = BRIGHTNESS_FACTOR_DEFAULT;

    /**
     * This scratch array is reused for every pixel, so one instance should filter only one image
     * at a time.
     */
    protected float[] hsb = new float[3];

    /**
	 * Sets the factor used to adjust the Hue value of the pixels in
	 * the image being filtered.
	 * @see #getHFactor
	 * @param hFactor the factor used to adjust the Hue value of the
         * pixels in the filtered image
	 */
	public void setHFactor(float hFactor) {
		this.hFactor = hFactor;
	}

	/**
	 * Returns the Hue factor setting of this filter.
	 * @see #setHFactor
	 * @return the Hue factor of this filter.
	 */
	public float getHFactor() {
		return hFactor;
	}

	/**
	 * Sets the factor used to adjust the Saturation value of the pixels in
	 * the image being filtered.
	 * @see #getSFactor
	 * @param sFactor the factor used to adjust the Saturation value of the
         * pixels in the filtered image
	 */
	public void setSFactor(float sFactor) {
		this.sFactor = sFactor;
	}

	/**
	 * Returns the Saturation factor setting of this filter.
	 * @see #setSFactor
	 * @return the Saturation factor of this filter.
	 */
	public float getSFactor() {
		return sFactor;
	}

	/**
	 * Sets the factor used to adjust the Brightness value of the pixels in
	 * the image being filtered.
	 * @see #getBFactor
	 * @param bFactor the factor used to adjust the Brightness value of the
         * pixels in the filtered image
	 */
	public void setBFactor(float bFactor) {
		this.bFactor = bFactor;
	}

	/**
	 * Returns the Brightness factor setting of this filter.
	 * @see #setBFactor
	 * @return the Brightness factor of this filter.
	 */
	public float getBFactor() {
		return bFactor;
	}

	@Override
	public Bitmap applyEffect(Bitmap src) 
	{
		Bitmap dest = null;
		try {
			dest = makeWritableImage(src);
		
			for (int y = 0; y < src.getHeight(); y++) {
				// Cancellation is checked once per row here and again for every pixel in
				// filterRGB.
				checkCancelled();
				// The row is read from src before it is written to dest, so working in place when
				// dest is src is fine.
				int[] row = getRow(src, y);
				for (int x = 0; x < row.length; x++) {
					row[x] = filterRGB(row[x]);
				}
				setRow(dest, row, y);
			}
		}
		finally {
			if(recycleOriginal(src, dest)) {
				System.gc();
			}
		}
		return dest;
	}
        
    /**
     * Filters a single pixel using the hFactor, sFactor and
     * bFactor set on this filter.
     */
	protected int filterRGB(int argb) {
		checkCancelled();

		final int alpha = ColorUtils.getAlpha(argb);
		final int red = ColorUtils.getRed(argb);
		final int green = ColorUtils.getGreen(argb);
		final int blue = ColorUtils.getBlue(argb);

		ColorUtils.fromRGBtoHSB(red, green, blue, hsb);

		hsb[0] += hFactor;
		// Wraps the hue back into 0..360 degrees; for example, 350 plus 20 becomes 10. Exactly 360
		// is left as it is.
		while (hsb[0] < 0.0f) {
			hsb[0] += 360.0f;
		}
		while (hsb[0] > 360.0f) {
			hsb[0] -= 360.0f;
		}

		// The product is not clamped here, so factors above 1 can push values past 1 into
		// fromHSBtoRGB.
		hsb[1] *= sFactor;
		hsb[2] *= bFactor;

		return ColorUtils.fromHSBtoRGB(alpha, hsb[0], hsb[1], hsb[2]);
	}
}
