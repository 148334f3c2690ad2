package com.bellazo.android.commons.image.effects.pb;

import android.graphics.Bitmap;

import com.bellazo.android.commons.image.effects.AbstractEffect;

/**
 * A colour negative: every colour channel v becomes 255 - v and alpha is kept, so two negatives
 * give back the original.
 */
public class NegativeEffect extends AbstractEffect {

	@Override
	public Bitmap applyEffect(Bitmap src) {
		Bitmap dest = null;
		try {
			dest = makeWritableImage(src);

			for (int y = 0; y < src.getHeight(); y++) {
				checkCancelled();
				int[] row = getRow(src, y);
				for (int x = 0; x < row.length; x++) {
					row[x] = (row[x] & 0xff000000) | (~row[x] & 0x00ffffff);
				}
				setRow(dest, row, y);
			}
		} finally {
			if (recycleOriginal(src, dest)) {
				System.gc();
			}
		}
		return dest;
	}

}
