package com.bellazo.android.commons.image.effects;

/**
 * Reduces each colour channel to numLevels evenly spaced levels; alpha is kept. The input range
 * is cut into numLevels equal bands: with 5 levels, 0..51 becomes 0, 52..102 becomes 63, 103..153
 * becomes 127, 154..204 becomes 191 and 205..255 becomes 255.
 */
public class PosterizeEffect
	extends PointEffect
{

	private int[] levels;

	public PosterizeEffect()
	{
		setNumLevels(6);
	}

	/**
	 * Sets the number of output levels per channel, at least 2.
	 */
	public void setNumLevels(int numLevels)
	{
		levels = new int[256];
		for (int i = 0; i < 256; i++) {
			levels[i] = 255 * (numLevels * i / 256) / (numLevels - 1);
		}
	}

	@Override
	public int filterRGB(int x, int y, int rgb)
	{
		final int alpha = rgb & 0xff000000;
		final int r = levels[(rgb >> 16) & 0xff];
		final int g = levels[(rgb >> 8) & 0xff];
		final int b = levels[rgb & 0xff];
		return alpha | (r << 16) | (g << 8) | b;
	}

}
