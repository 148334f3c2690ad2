package com.bellazo.android.commons.image.effects;

import android.graphics.Bitmap;

/**
 * Base for effects that pass each colour channel through a transfer function. The function is
 * sampled once into a 256-entry table per channel; alpha is kept.
 */
public abstract class TransferEffect
	extends PointEffect
{

	protected int[] rTable, gTable, bTable;

	/**
	 * False until the tables are built; subclasses clear it when a setting changes.
	 */
	protected boolean initialized = false;

	@Override
	public Bitmap applyEffect(Bitmap src)
	{
		if (!initialized) {
			initialize();
		}
		return super.applyEffect(src);
	}

	@Override
	public int filterRGB(int x, int y, int rgb)
	{
		final int alpha = rgb & 0xff000000;
		final int r = rTable[(rgb >> 16) & 0xff];
		final int g = gTable[(rgb >> 8) & 0xff];
		final int b = bTable[rgb & 0xff];
		return alpha | (r << 16) | (g << 8) | b;
	}

	/**
	 * Builds the tables; by default all three channels use the table of transferFunction.
	 */
	protected void initialize()
	{
		initialized = true;
		rTable = gTable = bTable = makeTable();
	}

	protected int[] makeTable()
	{
		int[] table = new int[256];
		for (int i = 0; i < 256; i++) {
			// Level 128 is 0.502 on the 0..1 scale; the result is rounded back to 0..255.
			int v = Math.round(255 * transferFunction(i / 255.0f));
			table[i] = v < 0 ? 0 : (v > 255 ? 255 : v);
		}
		return table;
	}

	/**
	 * Maps a channel level in 0..1 to its new level in 0..1. The default keeps the level.
	 */
	protected float transferFunction(float v)
	{
		return v;
	}

}
