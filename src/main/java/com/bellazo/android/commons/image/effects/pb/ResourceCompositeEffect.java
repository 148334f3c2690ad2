/*
 * Draws the input image into a writable bitmap, then lays overlay bitmaps over it in array order.
 * The overlays come from resourceUris when it is set; otherwise the landscape or portrait array is
 * picked from the image's width and height. Each setter either takes Uris directly or converts
 * resource ids through ResourceUtils.toUri.
 */
package com.bellazo.android.commons.image.effects.pb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.image.effects.AbstractEffect;
import com.bellazo.android.commons.utils.Image;
import com.bellazo.android.commons.utils.ResourceUtils;

/**
 * Base class that provides a single/multilayered resource composite effect
 * to the source image.
 * <p/>
 * Derived classes can either set the overlay array directly using the protected attribute,
 * or set orientation specific image/uri overrides.
 */
public class ResourceCompositeEffect extends AbstractEffect {

	/**
	 * Whenever this is non-null it takes priority over the orientation arrays. Overlays are drawn
	 * in index order, so later entries end up on top.
	 */
	protected Uri[] resourceUris;

	//used only when resourceUris is null, chosen by the orientation of the image
	protected Uri[] landscapeResourceUris;
	protected Uri[] portraitResourceUris;

	public void setResourceUri(Uri resourceUri) {
		// Replaces any earlier list with a single-entry array.
		this.resourceUris = new Uri[]{ resourceUri};
	}

	public void setResourceId(int resourceId) {
		this.resourceUris = new Uri[]{ ResourceUtils.toUri(resourceId)};
	}

	public void setResourceUris(Uri[] overlayResourceUris) {
		this.resourceUris = overlayResourceUris;
	}

	public void setResourceIds(int[] overlayResourceIds) {
		// A null id array leaves the current list unchanged rather than clearing it;
		// setResourceUris(null) does clear it. The landscape and portrait id setters behave the
		// same way.
		if (overlayResourceIds != null) {
			this.resourceUris = new Uri[overlayResourceIds.length];
			for (int i = 0; i < this.resourceUris.length; i++) {
				this.resourceUris[i] = ResourceUtils.toUri(overlayResourceIds[i]);
			} //for
		} //if
	}

	public void setLandscapeResourceUris(Uri[] landscapeResourceUris) {
		this.landscapeResourceUris = landscapeResourceUris;
	}

	public void setLandscapeResourceIds(int[] landscapeResourceIds) {
		if (landscapeResourceIds != null) {
			this.landscapeResourceUris = new Uri[landscapeResourceIds.length];
			for (int i = 0; i < this.landscapeResourceUris.length; i++) {
				this.landscapeResourceUris[i] = ResourceUtils.toUri(landscapeResourceIds[i]);
			} //for
		} //if
	}

	public void setPortraitResourceUris(Uri[] portraitResourceUris) {
		this.portraitResourceUris = portraitResourceUris;
	}

	public void setPortraitResourceIds(int[] portraitResourceIds) {
		if (portraitResourceIds != null) {
			this.portraitResourceUris = new Uri[portraitResourceIds.length];
			for (int i = 0; i < this.portraitResourceUris.length; i++) {
				this.portraitResourceUris[i] = ResourceUtils.toUri(portraitResourceIds[i]);
			} //for
		} //if
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.bellazo.android.commons.image.effects.AbstractEffect#applyEffect(android.graphics.Bitmap)
	 */
	@Override
	public Bitmap applyEffect(Bitmap image) {
		Bitmap composite = null;

		try {
			composite = makeWritableImage(image);
			final Canvas canvas = new Canvas(composite);

			// Filtering smooths overlays that the matrix scales; dithering is off.
			final Paint paint = new Paint();
			paint.setFilterBitmap(true);
			paint.setDither(false);

			canvas.drawBitmap(image, new Matrix(), paint);

			// Works on a local copy, so picking an orientation list never changes the fields.
			Uri[] resourceUris = this.resourceUris;
			if (resourceUris == null) {
				// A landscape image uses landscapeResourceUris and any other shape uses
				// portraitResourceUris. Either may be null, which leaves only the copied image.
				if (Image.isLandscape(image.getWidth(), image.getHeight())) {
					resourceUris = this.landscapeResourceUris;
				} else {
					resourceUris = this.portraitResourceUris;
				} //else
			} //if

			if (resourceUris != null) {
				for (Uri overlayResourceUri : resourceUris) {
					// An entry whose bitmap loads as null is skipped without stopping the loop.
					final Bitmap overlay = Host.getBitmap(overlayResourceUri);

					if (overlay != null) {
						final Matrix matrix = new Matrix();
						// The matrix is computed from the image and overlay sizes, so an overlay
						// of any resolution is drawn against the image's dimensions.
						Image.makeParallel(image.getWidth(), image.getHeight(), overlay.getWidth(), overlay.getHeight(), matrix, true);

						canvas.drawBitmap(overlay, matrix, paint);
						// Each overlay is recycled right after it is drawn, so at most one is held
						// at a time.
						overlay.recycle();
						System.gc();
					} //if
				} //for
			} //if
		} finally {
			// Runs even if loading or drawing an overlay throws.
			if (recycleOriginal(image, composite)) {
				System.gc();
			} //if
		} //finally

		return composite;
	}
}
