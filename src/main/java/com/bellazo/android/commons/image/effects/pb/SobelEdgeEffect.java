package com.bellazo.android.commons.image.effects.pb;

import android.graphics.Bitmap;

import com.bellazo.android.commons.image.effects.AbstractEffect;

/**
 * Edge detection: each colour channel is convolved with the horizontal and vertical 3x3 Sobel
 * kernels and the pixel takes the strength sqrt(h*h + v*v), scaled down by 1.8 and clipped at 255.
 * Flat areas turn black and edges bright. Pixels beyond the border repeat the border; alpha is
 * kept. The result is a new ARGB_8888 bitmap.
 */
public class SobelEdgeEffect extends AbstractEffect {

	private static final int[] SOBEL_H = { -1, -2, -1, 0, 0, 0, 1, 2, 1 };
	private static final int[] SOBEL_V = { -1, 0, 1, -2, 0, 2, -1, 0, 1 };

	@Override
	public Bitmap applyEffect(Bitmap src) {
		Bitmap dest = null;
		try {
			final int w = src.getWidth();
			final int h = src.getHeight();
			dest = createCompatibleDestImage(src, Bitmap.Config.ARGB_8888);

			// The rows above, at and below y; at the top and bottom the border row repeats.
			int[][] rows = { getRow(src, 0), getRow(src, 0), getRow(src, Math.min(1, h - 1)) };
			int[] out = new int[w];
			for (int y = 0; y < h; y++) {
				checkCancelled();
				if (y > 0) {
					rows[0] = rows[1];
					rows[1] = rows[2];
					rows[2] = getRow(src, Math.min(y + 1, h - 1));
				}
				for (int x = 0; x < w; x++) {
					int rh = 0, gh = 0, bh = 0, rv = 0, gv = 0, bv = 0;
					for (int k = 0; k < 9; k++) {
						int p = rows[k / 3][Math.min(Math.max(x + k % 3 - 1, 0), w - 1)];
						int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
						rh += SOBEL_H[k] * r;
						gh += SOBEL_H[k] * g;
						bh += SOBEL_H[k] * b;
						rv += SOBEL_V[k] * r;
						gv += SOBEL_V[k] * g;
						bv += SOBEL_V[k] * b;
					}
					out[x] = (rows[1][x] & 0xff000000) | (edge(rh, rv) << 16) | (edge(gh, gv) << 8) | edge(bh, bv);
				}
				setRow(dest, out, y);
			}
		} finally {
			if (recycleOriginal(src, dest)) {
				System.gc();
			}
		}
		return dest;
	}

	private static int edge(int h, int v) {
		return Math.min((int) (Math.sqrt(h * h + v * v) / 1.8), 255);
	}

}
