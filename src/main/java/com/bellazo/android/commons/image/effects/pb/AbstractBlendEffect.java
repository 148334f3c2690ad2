/*
 * Blends a layer onto a destination bitmap at a given percentage. The layer is either a bitmap, a
 * resource id loaded through Host.getBitmap, or a solid color. applyEffect(Bitmap) ignores its
 * argument: it first resolves the layer, then rescales an image layer to the destination's size,
 * and then calls the subclass's no-argument applyEffect to do the blending. All setters must run
 * before that call, and the destination must be set whenever the layer is an image.
 */
package com.bellazo.android.commons.image.effects.pb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.image.effects.AbstractEffect;
import com.bellazo.android.commons.utils.Image;

public abstract class AbstractBlendEffect extends AbstractEffect {
	
	/**
	 * A value of 1 maps to an alpha of 255.
	 */
	protected float percentage = 1f;
	protected int sourceColor = 0;
	protected Bitmap source;
	protected Integer sourceId;
	protected Bitmap destination;
	
	public AbstractBlendEffect() {
		super();
	}

	public void setPercentage(float percentage) {
		this.percentage = percentage;
	}

	public void setSourceColor(int sourceColor) {
		this.sourceColor = sourceColor;
	}

	public void setSource(Bitmap source) {
		this.source = source;
	}

	public void setSourceId(Integer sourceId) {
		this.sourceId = sourceId;
	}

	public void setDestination(Bitmap destinationImage) {
		this.destination = destinationImage;
	}

	@Override
	public Bitmap applyEffect(Bitmap image) {
		// source and destination bitmaps are set before this call; the image argument is ignored
		if (source == null && sourceId != null) {
			// The id is only looked up when no bitmap was set, so an explicitly set bitmap always
			// wins.
			loadSourceById();
		}
		if (isSourceImage()) {
			// A solid-color layer needs no fitting.
			makeSourceFit();
		}
		return applyEffect();
	}
	
	public abstract Bitmap applyEffect();
	
	protected int getPercentageAsAlpha() {
		// The cast truncates, so 0.5 gives (int) 127.5 = 127.
		return (int)(percentage * 255);
	}
	
	protected boolean isSourceImage() {
		return source != null;
	}
	
	protected void loadSourceById() {
		source = Host.getBitmap(sourceId);
	}
	
	/**
	 * Ensure the source image size and aspect ratio match those of the destination image - doesn't do any cropping
	 */
	protected void makeSourceFit() {
		// The layer is redrawn only when its aspect ratio or its pixel size differs from the
		// destination's.
		if (!Image.areParallel(source.getWidth(), source.getHeight(), destination.getWidth(), destination.getHeight()) || Image.areDifferentSizes(source, destination)) {
			Bitmap layerImage = createCompatibleDestImage(destination);
			Paint p = Image.highQualityPaint();
			Matrix matrix = new Matrix();
			Image.makeParallel(destination.getWidth(), destination.getHeight(), source.getWidth(), source.getHeight(), matrix, true);
			Canvas c = new Canvas(layerImage);
			c.drawBitmap(source, matrix, p);
			// If the old layer can be recycled, the reference is dropped first so the collector
			// can reclaim it; the fitted copy then replaces it either way.
			if (recycle(source)) {
				source = null;
				System.gc();
			}
			source = layerImage;
		}
	}
}
