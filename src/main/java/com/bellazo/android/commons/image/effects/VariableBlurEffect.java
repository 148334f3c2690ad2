package com.bellazo.android.commons.image.effects;

import android.graphics.Bitmap;

/**
 * A box blur whose radius changes over the image: the brightness (blue channel) of the blur mask
 * at each pixel scales the radius, so white areas get the full blur and black areas stay sharp.
 * Each iteration blurs the rows and then the columns; three iterations come close to a Gaussian.
 */
public class VariableBlurEffect
	extends AbstractEffect
{

	private static final int RADIUS = 5;
	private static final int ITERATIONS = 3;

	private Bitmap blurMask;

	/**
	 * The mask is read while the effect runs and is neither kept nor recycled by it. A mask of
	 * another size than the image is stretched over it.
	 */
	public void setBlurMask(Bitmap blurMask)
	{
		this.blurMask = blurMask;
	}

	@Override
	public Bitmap applyEffect(Bitmap src)
	{
		Bitmap dest = null;
		try {
			final int w = src.getWidth();
			final int h = src.getHeight();
			int[] pixels = new int[w * h];
			src.getPixels(pixels, 0, w, 0, 0, w, h);

			final int mw = blurMask.getWidth();
			final int mh = blurMask.getHeight();
			int[] maskPixels = new int[mw * mh];
			blurMask.getPixels(maskPixels, 0, mw, 0, 0, mw, mh);
			float[] strength = new float[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					strength[y * w + x] = (maskPixels[(y * mh / h) * mw + x * mw / w] & 0xff) / 255.0f;
				}
			}

			int[] transposed = new int[w * h];
			for (int i = 0; i < ITERATIONS; i++) {
				blurAndTranspose(pixels, transposed, w, h, strength, false);
				blurAndTranspose(transposed, pixels, h, w, strength, true);
			}

			dest = makeWritableImage(src);
			dest.setPixels(pixels, 0, w, 0, 0, w, h);
		}
		finally {
			if(recycleOriginal(src, dest)) {
				System.gc();
			}
		}
		return dest;
	}

	/**
	 * Blurs each row of in (width by height) and writes it as a column of out (height by width).
	 * The strength array is laid out as the image; when in holds the image transposed, its row r,
	 * column c is the image's pixel at x = r, y = c.
	 */
	private void blurAndTranspose(int[] in, int[] out, int width, int height, float[] strength, boolean inTransposed)
	{
		int[] sa = new int[width + 1], sr = new int[width + 1], sg = new int[width + 1], sb = new int[width + 1];
		for (int r = 0; r < height; r++) {
			checkCancelled();
			// Running sums of each channel along the row: the sum over c0..c1 is s[c1+1]-s[c0].
			for (int c = 0; c < width; c++) {
				int p = in[r * width + c];
				sa[c + 1] = sa[c] + ((p >> 24) & 0xff);
				sr[c + 1] = sr[c] + ((p >> 16) & 0xff);
				sg[c + 1] = sg[c] + ((p >> 8) & 0xff);
				sb[c + 1] = sb[c] + (p & 0xff);
			}
			for (int c = 0; c < width; c++) {
				float s = inTransposed ? strength[c * height + r] : strength[r * width + c];
				int radius = Math.round(s * RADIUS);
				int c0 = Math.max(0, c - radius);
				int c1 = Math.min(width - 1, c + radius);
				int count = c1 - c0 + 1;
				out[c * height + r] = ((sa[c1 + 1] - sa[c0]) / count << 24)
					| ((sr[c1 + 1] - sr[c0]) / count << 16)
					| ((sg[c1 + 1] - sg[c0]) / count << 8)
					| ((sb[c1 + 1] - sb[c0]) / count);
			}
		}
	}

}
