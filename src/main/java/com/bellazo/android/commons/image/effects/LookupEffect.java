package com.bellazo.android.commons.image.effects;

import com.bellazo.imgproc.Colormap;

/**
 * Replaces each pixel's colour by the colour that the colormap gives for its brightness, the mean
 * of red, green and blue taken as a fraction of 255. Alpha is kept.
 */
public class LookupEffect
	extends PointEffect
{

	private Colormap colormap;

	public void setColormap(Colormap colormap)
	{
		this.colormap = colormap;
	}

	@Override
	public int filterRGB(int x, int y, int rgb)
	{
		final int brightness = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
		return (rgb & 0xff000000) | (colormap.getColor(brightness / 255.0f) & 0x00ffffff);
	}

}
