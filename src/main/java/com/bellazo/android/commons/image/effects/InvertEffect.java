/*
 * Inverts each pixel's red, green and blue while keeping alpha.
 */
package com.bellazo.android.commons.image.effects;

public class InvertEffect
	extends PointEffect
{

	public InvertEffect() {
		canFilterIndexColorModel = true;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		// keep the alpha
		final int alpha = rgb & 0xff000000;
		// For example, 0x80102030 becomes 0x80efdfcf.
		return (~rgb & 0x00ffffff) | alpha;
	}

}
