/*
 * Shifts colours by blending each channel twice toward scaled extremes: first halfway to factor
 * times the pixel's smallest channel, then halfway to factor times its largest.
 */
package com.bellazo.android.commons.image.effects;

import android.graphics.Bitmap;

import com.bellazo.imgproc.ColorUtils;

public class BlueShiftEffect
	extends AbstractEffect
{
	
	private double factor = 1.5d;
	
	public double getFactor() {
		return factor;
	}

	public void setFactor(double factor) {
		this.factor = factor;
	}

	@Override
	public Bitmap applyEffect(Bitmap image)
	{
		Bitmap dest = null;
		try {
			final int width = image.getWidth();
			final int height = image.getHeight();
	
			dest = makeWritableImage(image);
		
	        for(int y=0; y<height; ++y) {
	            for(int x=0; x<width; ++x) {
	            	
	            	// Polled per pixel, so cancel() stops the loop within one pixel.
	            	checkCancelled();
	            	
	                // Pixel (x, y) is read before that same pixel is written, which keeps this
	                // correct when dest is image itself.
	                int argb = image.getPixel(x, y);
	                int alpha = ColorUtils.getAlpha(argb);
		            int red   = ColorUtils.getRed(argb);
		            int green = ColorUtils.getGreen(argb);
		            int blue  = ColorUtils.getBlue(argb);
		            
	            	int minc = red;
	            	if (green < minc)  minc = green;
	            	if (blue < minc)  minc = blue;
		            
		            int newRed =   (int)(.5d * (red   + (factor * minc)));
		            int newGreen = (int)(.5d * (green + (factor * minc)));
		            int newBlue =  (int)(.5d * (blue  + (factor * minc)));
	                
		            // the maximum is taken from the original channels
	            	int maxc = red;
	            	if (green > maxc)  maxc = green;
	            	if (blue > maxc)  maxc = blue;
	            	
		            // With factor 1.5 and RGB 100,150,200, the first pass gives 125,150,175 and
		            // this one 212,225,237. White reaches 350, so normalize can get values above
		            // 255.
		            newRed =   (int)(.5d * (newRed   + (factor * maxc)));
		            newGreen = (int)(.5d * (newGreen + (factor * maxc)));
		            newBlue =  (int)(.5d * (newBlue  + (factor * maxc)));
	                
		            argb = ColorUtils.normalize(alpha, newRed, newGreen, newBlue);
	                dest.setPixel(x, y, argb);
	            }
	        }
		}
		finally {
			// Runs on cancellation too; gc is requested only if the source was actually recycled.
			if(recycleOriginal(image, dest)) {
				System.gc();
			}
		}
		return dest;
	}
	
}
