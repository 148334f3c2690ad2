package com.bellazo.android.commons.image.effects.pb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.image.effects.AbstractEffect;
import com.bellazo.android.commons.utils.Image;

/**
 * The output size comes from the polaroid resource, not from the input image. The photo fills
 * photoArea, and the frame is drawn over it.
 */
public class PolaroidEffect extends AbstractEffect {
	public int polaroidResource;

	// defines photo area for image after crop and resize
	public Rect photoArea;

	public PolaroidEffect() {
	}
	
	public void setPolaroidResource(int resource) {
		this.polaroidResource = resource;
	}

	public void setPhotoArea(Rect photoArea) {
		this.photoArea = photoArea;
	}
	
	/**
	 * Draw photo image as background, and draw polaroid on top
	 */
	@Override
	public Bitmap applyEffect(Bitmap image) {
		Bitmap composite;
		try {
			/**
			 * first crop edges of image to fit exactly photoArea
			 */
			Rect polaroidSize = Image.getSize(Host.getInstance().getAppContext(), polaroidResource);
			// photoArea must be set first, because its left and top place the cropped photo inside
			// the frame.
			Bitmap photoBitmap = Image.centerCrop(image, photoArea);
			
			/**
			 * create compatible image to serve as drawing canvas
			 */			
			composite = Image.createBitmap("PolaroidEffect.applyEffect()", polaroidSize.width(), polaroidSize.height(), image.getConfig());
			Canvas canvas = new Canvas(composite);
			Paint paint = new Paint();
	        paint.setFilterBitmap(true); 
	        paint.setDither(false);
	
			/**
			 * first put (cropped) photo image on canvas
			 * the original image is not recycled here
			 */
			canvas.drawBitmap(photoBitmap, photoArea.left, photoArea.top, paint);
			// centerCrop may return the input itself, which is left for recycleOriginal.
			if (photoBitmap != image) {
				photoBitmap.recycle();	
				System.gc();
			}
			
			/**
			 * composite the polaroid image over photo image
			 */
			Bitmap polaroidBitmap = Host.getBitmap(polaroidResource);
			// Drawn after the photo so that the frame covers the photo's edges.
			canvas.drawBitmap(polaroidBitmap, new Matrix(), paint);
			if (polaroidBitmap != image) {
				polaroidBitmap.recycle();	
				System.gc();
			}
			
			// scale down if the requested size differs from the polaroid frame size
	        if (width != polaroidSize.width() || height != polaroidSize.height()) {
	        	// calculate smallest size so that we can calculate appropriate scaling percentages
	        	// start with smallest size since it will dictate how much has to be scaled
	        	int smallestSize = Math.min(width, height);
	        	// calculate scaling percentages
	        	double wScalePerc = (double)smallestSize / polaroidSize.width();
	        	// Both percentages scale their side to smallestSize. A requested 300x400 with a
	        	// 500x600 frame gives 0.6 and 0.5, so the bound is 300x300.
	        	double hScalePerc = (double)smallestSize / polaroidSize.height();
	        	// apply scaling percentages
	        	// always at least smallestSize
	        	int scaledWidth = (int)(polaroidSize.width() * wScalePerc);
	    		// always at least smallestSize
	        	int scaledHeight = (int)(polaroidSize.height() * hScalePerc);

				// set bounding margin for the resultant content 
				Rect size = new Rect(0, 0, scaledWidth, scaledHeight);
				// temp ptr to help early collection
				Bitmap temp = composite;
				// grab center
				composite = Image.centerInside(composite, size);
				// centerInside may return the same bitmap if there's nothing to do
				if (temp != composite) {
					temp.recycle();	
					System.gc();
				}
	        }
		} finally {
		    // Runs even when loading or drawing fails.
		    recycleOriginal(image);
		}
		
		return composite;
	}
}
