package com.bellazo.android.commons.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class DrawingUtils {

	/**
	 * Returns a grayscale copy of the bitmap, keeping its alpha; the source is left as it is.
	 */
	public static Bitmap makeGrayScale(Bitmap source) {
		Bitmap gray = Image.createBitmap("DrawingUtils.makeGrayScale()", source.getWidth(), source.getHeight(),
				Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(gray).drawBitmap(source, 0, 0, paint);
		return gray;
	}
}
