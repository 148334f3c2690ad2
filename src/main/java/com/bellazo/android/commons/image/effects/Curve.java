package com.bellazo.android.commons.image.effects;

import android.graphics.Point;

/**
 * A tone curve for one colour channel, given by knots (input level, output level), both 0..255,
 * in ascending input order. The curve passes through every knot and runs smoothly between them,
 * without overshooting them; two knots give a straight line. Below the first knot and above the
 * last it stays at that knot's output level.
 */
public class Curve
{

	private final float[] x;
	private final float[] y;

	/**
	 * The identity curve, from (0,0) to (255,255).
	 */
	public Curve()
	{
		this(new float[] {0, 255}, new float[] {0, 255});
	}

	private Curve(float[] x, float[] y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Each point's x is an input level and its y the output level, both 0..255.
	 */
	public static Curve fromPoints(Point[] points)
	{
		float[] x = new float[points.length];
		float[] y = new float[points.length];
		for (int i = 0; i < points.length; i++) {
			x[i] = points[i].x;
			y[i] = points[i].y;
		}
		return new Curve(x, y);
	}

	/**
	 * Returns the output level, 0..255, of every input level 0..255.
	 */
	public int[] makeTable()
	{
		final int n = x.length;
		// Tangent at each knot: the mean of the slopes on either side, flattened where the curve
		// turns, and limited so that no span overshoots its knots (monotone cubic Hermite).
		float[] slope = new float[n - 1];
		for (int i = 0; i < n - 1; i++) {
			slope[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]);
		}
		float[] m = new float[n];
		m[0] = slope[0];
		m[n - 1] = slope[n - 2];
		for (int i = 1; i < n - 1; i++) {
			if (slope[i - 1] * slope[i] <= 0) {
				m[i] = 0;
			} else {
				float limit = 3 * Math.min(Math.abs(slope[i - 1]), Math.abs(slope[i]));
				m[i] = Math.signum(slope[i]) * Math.min(Math.abs(slope[i - 1] + slope[i]) / 2, limit);
			}
		}

		int[] table = new int[256];
		int k = 0;
		for (int i = 0; i < 256; i++) {
			float v;
			if (i <= x[0]) {
				v = y[0];
			} else if (i >= x[n - 1]) {
				v = y[n - 1];
			} else {
				while (i > x[k + 1]) {
					k++;
				}
				float h = x[k + 1] - x[k];
				float t = (i - x[k]) / h;
				float t2 = t * t;
				float t3 = t2 * t;
				v = (2 * t3 - 3 * t2 + 1) * y[k] + (t3 - 2 * t2 + t) * h * m[k]
					+ (-2 * t3 + 3 * t2) * y[k + 1] + (t3 - t2) * h * m[k + 1];
			}
			int level = Math.round(v);
			table[i] = level < 0 ? 0 : (level > 255 ? 255 : level);
		}
		return table;
	}

}
