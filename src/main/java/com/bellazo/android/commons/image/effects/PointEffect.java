package com.bellazo.android.commons.image.effects;

import android.graphics.Bitmap;

/**
 * Base for effects that change each pixel on its own, from its position and colour alone.
 * Subclasses supply filterRGB; the image is filtered row by row, in place when the source is
 * mutable.
 */
public abstract class PointEffect
	extends AbstractEffect
{

	/**
	 * Tells that the filter works on colours alone, so a palette could be filtered instead of
	 * the pixels. Android bitmaps have no indexed colour model, so every image is filtered pixel
	 * by pixel whatever its value.
	 */
	protected boolean canFilterIndexColorModel = false;

	@Override
	public Bitmap applyEffect(Bitmap src)
	{
		Bitmap dest = null;
		try {
			dest = makeWritableImage(src);

			for (int y = 0; y < src.getHeight(); y++) {
				checkCancelled();
				// Row y is read from src before it is written, so dest may be src itself.
				int[] row = getRow(src, y);
				for (int x = 0; x < row.length; x++) {
					row[x] = filterRGB(x, y, row[x]);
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
	 * Returns the new ARGB value of the pixel at x, y whose ARGB value is rgb.
	 */
	public abstract int filterRGB(int x, int y, int rgb);

}
