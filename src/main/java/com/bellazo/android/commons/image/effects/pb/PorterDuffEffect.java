/*
 * Blends a source image or a source color onto a writable copy of the destination bitmap using a
 * Porter-Duff transfer mode. applyEffect picks the image path or the color path from
 * isSourceImage. In its finally block it drops the destination and source references whenever the
 * recycle helpers report true.
 */
package com.bellazo.android.commons.image.effects.pb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;

import com.bellazo.android.commons.utils.Image;

/**
 * Implementation of Porter Duff effects. The PorterDuff mode set on this effect is used
 * for blending; SRC_OVER is used when no mode has been set.
 */
public class PorterDuffEffect extends AbstractBlendEffect {

	private Mode mode;

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.bellazo.android.commons.image.effects.AbstractEffect#applyEffect()
	 */
	@Override
	public Bitmap applyEffect() {
		Bitmap output = null;

		try {
			output = makeWritableImage(destination);

			// isSourceImage decides whether the bitmap in source or the sourceColor value is
			// blended.
			if (isSourceImage()) {
				blendSourceImage(output);
			} else {
				blendSourceColor(output);
			} //else
		} finally {
			// This runs even if blending throws. When a helper returns true, that field is cleared
			// so the effect stops holding the bitmap, and a collection is requested.
			if (recycleOriginal(destination, output)) {
				destination = null;
				System.gc();
			}

			if (recycle(source, output)) {
				source = null;
				System.gc();
			}
		}

		return output;
	}

	private void blendSourceImage(Bitmap output) {
		final int width = output.getWidth();
		final int height = output.getHeight();
		final Canvas c = new Canvas(output);

		Paint paint = Image.highQualityPaint();
		
		final Matrix matrix = new Matrix();
		// Maps the destination's full size onto the output size, so it fills the canvas before
		// anything is blended over it.
		Image.setScale(destination.getWidth(), destination.getHeight(), width, height, matrix);

		c.drawBitmap(destination, matrix, paint);

		final Matrix matrix2 = new Matrix();

		paint = Image.highQualityPaint();
		// The transfer mode is set only on this second paint, so it governs how the source
		// combines with the already drawn destination.
		if (mode != null) {
			paint.setXfermode(new PorterDuffXfermode(mode));
		} else {
			paint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
		} //else

		Image.setScale(source.getWidth(), source.getHeight(), width, height, matrix2);

		// Scales the source's opacity before it is combined with the destination.
		paint.setAlpha(getPercentageAsAlpha());
		c.drawBitmap(source, matrix2, paint);
	}

	private void blendSourceColor(Bitmap output) {
		final Canvas c = new Canvas(output);
		if (mode != null) {
			// With a mode, the color is applied over the whole canvas under that Porter-Duff rule.
			// Without one, drawColor draws it source-over.
			c.drawColor(sourceColor, mode);
		} else {
			c.drawColor(sourceColor);
		} //else
	}
}
