package com.bellazo.android.commons.image.effects.pb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.image.effects.AbstractEffect;
import com.bellazo.android.commons.utils.Image;

/**
 * Draws the image inside a window area of a layer image, then draws the layer on top. The output
 * is sized to the scaled layer.
 */
public class WindowedLayerEffect extends AbstractEffect {

	private Rect windowArea;
	private int layerImageResId;

	public void setPhotoArea(Rect windowArea) {
		this.windowArea = windowArea;
	}

	/**
	 * Unboxed on assignment, so a null argument throws NullPointerException.
	 */
	public void setLayerImageResId(Integer layerImageResId) {
		this.layerImageResId = layerImageResId;
	}

	protected void readOverlayDimensions() {
	}

	@Override
	public Bitmap applyEffect(Bitmap image) {
		Bitmap dest = null;

		try {
			// Size of the layer image
			final RectF overlaySize = new RectF(Host.getBitmapSize(layerImageResId));
			final Matrix overlayMatrix = new Matrix();

			// Scale that fits the whole layer image into width and height.
			final float overlayScaleTotal = Image.scaleToFit(overlaySize.width(), overlaySize.height(), width, height);
			// Scale based on size of incoming bitmap, use that if smaller than overall scale
			final float overlayScaleWindow = Image.scaleToFit(windowArea.width(), windowArea.height(),
					image.getWidth(), image.getHeight());
			final float overlayScale = Math.min(overlayScaleTotal, overlayScaleWindow);

			overlayMatrix.postScale(overlayScale, overlayScale);
			overlayMatrix.mapRect(overlaySize);
			// Round to avoid pixel alignment issues
			final int finalWidth = Math.round(overlaySize.width());
			final int finalHeight = Math.round(overlaySize.height());
			// Scale the photo area, which represents a sub area of the overlaySize
			final RectF scaledWindowArea = new RectF(windowArea);
			overlayMatrix.mapRect(scaledWindowArea);

			// Scale incoming bitmap to fill the window area, then translate into position
			// minus for left/top to shift it minus the overflow amount
			final Matrix imageMatrix = new Matrix();
			// Fill scaling covers the whole window, and the overflow is split evenly on both
			// sides. For a window at (20,30) of 100x100 with the image scaled to 150x100: offsetX
			// = 20 - (150-100)/2 = -5, offsetY = 30 - 0 = 30.
			final float imageScale = Image.scaleToFill(image.getWidth(), image.getHeight(), scaledWindowArea.width(),
					scaledWindowArea.height());
			imageMatrix.postScale(imageScale, imageScale);

			final float scaledWidth = imageScale * image.getWidth();
			final float scaledHeight = imageScale * image.getHeight();

			final float offsetX = scaledWindowArea.left - (scaledWidth - scaledWindowArea.width()) / 2.0f;
			final float offsetY = scaledWindowArea.top - (scaledHeight - scaledWindowArea.height()) / 2.0f;
			imageMatrix.postTranslate(offsetX, offsetY);

			//use the overlay size as the output size
			dest = createCompatibleDestImage(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);

			final Canvas c = new Canvas(dest);
			final Paint p = Image.highQualityPaint();

			// Clip the canvas based on photo area, then draw the image into canvas
			c.clipRect(scaledWindowArea, Region.Op.REPLACE);
			c.drawBitmap(image, imageMatrix, p);

			// The layer is loaded at full size. overlayMatrix scales it exactly as overlaySize was
			// scaled, so its window matches scaledWindowArea.
			final Bitmap layerImage = Host.getBitmap(layerImageResId);
			// Clip to the scaled overlay size so nothing is drawn outside the output
			c.clipRect(0, 0, finalWidth, finalHeight, Region.Op.REPLACE);
			// Draw the overlay on top of the image
			c.drawBitmap(layerImage, overlayMatrix, p);

			layerImage.recycle();
			System.gc();
		} finally {
			// If an exception is thrown before dest is created, dest is still null here.
			if (recycleOriginal(image, dest)) {
				System.gc();
			}
		} //finally

		return dest;
	}
}
