package com.bellazo.android.commons.image.effects.pb;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Applies a blend mode between a source layer (image or solid color) and the
 * destination image.
 * 
 *      regarding support for percentages, comparison bewteen the two images
 *      done before taking percentage into account
 * 
 *      vertical direction is top to bottom (top row => destinationRow == 0)
 */
public class BlendEffect extends AbstractBlendEffect {
	
	private static final float HARD_LIGHT_THRESHOLD = 127.5f;
	private static final int OVERLAY_THRESHOLD = 128;
	private static final float SOFT_LIGHT_THRESHOLD = 127.5f;
	/**
	 * Used only when setFunction is not called.
	 */
	private BlendFunction blendFunction = BlendFunction.MULTIPLY;

	public void setFunction(BlendFunction blendFunction) {
		this.blendFunction = blendFunction;
	}

	@Override
	public Bitmap applyEffect() {
		Bitmap output = null;
		try {
			output = makeWritableImage(destination);
			
			for (int y = 0; y < destination.getHeight(); ++y) {
				// Checked once per row, so cancellation takes effect between rows.
				checkCancelled();
				
				// src and dest are same size (makeSourceFit)
				int[] destinationRow = getRow(destination, y);
				int[] srcRow = null;
				if(isSourceImage()) {
					srcRow = getRow(source, y);
				}
				int[] outputRow = new int[destinationRow.length];

				// for each pixel in the row
				for (int x = 0; x < destinationRow.length; ++x) {
					// Without a source bitmap, every pixel uses the single sourceColor.
					final int i = srcRow != null ? srcRow[x] : sourceColor;
					final int srcA = Color.alpha(i); 
					final int srcR = Color.red(i);
					final int srcG = Color.green(i);
					final int srcB = Color.blue(i);

					final int dest = destinationRow[x];
					final int destA = Color.alpha(dest); 
					final int destR = Color.red(dest);
					final int destG = Color.green(dest);
					final int destB = Color.blue(dest);

					final int resultR = compute(srcR, destR);
					final int resultG = compute(srcG, destG);
					final int resultB = compute(srcB, destB);
					
					final int resultPixel = Color.argb(srcA, resultR, resultG, resultB);

					// Only the RGB of resultPixel is used. The output alpha is always destA, so
					// srcA has no effect.
					outputRow[x] = applyPercentage(resultPixel, dest, destA);
				}

				// write row to output Bitmap
				setRow(output, outputRow, y);
			}
		} finally {
			// dst image no longer needed so try and recycle it
			if(recycleOriginal(destination, output)) {
				destination = null;
				System.gc();
			}
			// source image shouldn't be hanging around
			if(recycle(source, output)) {
				source = null;
				System.gc();
			}
		}
		// After this call destination and source may be null, so the instance needs new bitmaps
		// before it is applied again.
		return output;
	}

	/**
	 * Combines one 0-255 channel, and the parameter is reused to hold the result. A null
	 * blendFunction makes the switch throw NullPointerException.
	 */
	protected int compute(int source, int destination) {
		float fSrc = source;
		float fDest = destination;
		switch (blendFunction) {
		case MULTIPLY:
			source = multiply(fSrc, fDest);
			break;
		case SCREEN:
			source = screen(fSrc, fDest);
			break;
		case OVERLAY:
			source = overlay(fSrc, fDest);
			break;
		case OVERLAY_TWO:
			source = overlayTwo(fSrc, fDest);
			break;
		case OVERLAY_THREE:
			source = overlayThree(fSrc, fDest);
			break;
		case SOFT_LIGHT:
			source = softLight(fSrc, fDest);
			break;
		case HARD_LIGHT:
			source = hardLight(fSrc, fDest);
			break;
		case LIGHTEN:
			source = lighten(fSrc, fDest);
			break;
		case DARKEN:
			source = darken(fSrc, fDest);
			break;
		}
		return source;
	}
	
	protected int applyPercentage(int source, int destination, int alpha) {
		// Linear mix: percentage 0.25, dest 200 and blended 40 give 0.75*200 + 0.25*40 = 160.
		// Percentage 0 returns the destination colors.
		float amount2 = percentage;
		float amount1 = 1 - percentage;
		
		final int srcR = Color.red(source);
		final int srcG = Color.green(source);
		final int srcB = Color.blue(source);
		
		final int destR = Color.red(destination);
		final int destG = Color.green(destination);
		final int destB = Color.blue(destination);
				
		final int finalR = (int) ((amount1 * destR) + (amount2 * srcR));
		final int finalG = (int) ((amount1 * destG) + (amount2 * srcG));
		final int finalB = (int) ((amount1 * destB) + (amount2 * srcB));
		
		return Color.argb(alpha, finalR, finalG, finalB);
	}
	
	protected int multiply(final float source, final float destination) {
		// 128 and 128 give 64. If either side is 255, the other is returned.
		return (int) ((source * destination) / 255);
	}

	protected int screen(final float source, final float destination) {
		// 128 and 128 give 191. If either side is 0, the other is returned.
		return (int) (source + destination - ((source * destination) / 255));
	}

	/**
	 * <pre>
	 * overlay = ( base &lt; L/2 ) ? ( 2 * base * blend / 255 ) : ( 255 - 2 * ( 255 - base ) * ( 255 - blend ) / 255 )
	 * </pre>
	 * 
	 * where L is the maximum value that a pixel can get (L = 255 for 8 bits
	 * per channel)
	 */
	protected int overlay(final float source, final float destination) {
		// The branch is chosen by the source (layer) value, with 128 itself taking the second
		// branch. Source 200 and dest 100 give 187.
		return source < OVERLAY_THRESHOLD ? (int) ((2 * source * destination) / 255)
				: (int) (255 - (((255 - (2 * (source - OVERLAY_THRESHOLD))) * (255 - destination)) / 255));
	}
	
	protected int overlayTwo(final float source, final float destination) {
		// The branch is chosen by the destination value, which must be strictly below 128.
		return destination < OVERLAY_THRESHOLD ? (int) ((2 * source * destination) / 255)
				: (int) (255 - ((2 * (255 - source)) * (255 - destination)) / 255);
	}

	protected int overlayThree(final float source, final float destination) {
		// No branch: destination 0 always gives 0, and destination 255 always gives 255.
		return (int) ((destination/255) * ((2 * source/255 * (255 - destination)) + destination));
	}
	
	protected int softLight(final float source, final float destination) {
		// Source above the midpoint lightens toward 255, and below it darkens toward 0. The last
		// factor is 0.5 for mid-tone destinations and near 0 at 0 or 255, so extremes barely move.
		// Source 255 and dest 127 give 190.
		return source > SOFT_LIGHT_THRESHOLD ? (int) (((255 - destination) * ((source - SOFT_LIGHT_THRESHOLD) / SOFT_LIGHT_THRESHOLD) 
													* (0.5f - (Math.abs(destination - SOFT_LIGHT_THRESHOLD) / 255))) 
													+ destination)
										 : (int) (destination - ((SOFT_LIGHT_THRESHOLD - source) / SOFT_LIGHT_THRESHOLD) 
												 * destination * (0.5f - (Math.abs(destination - 127.5f) / 255)));
	}
	
	protected int hardLight(final float source, final float destination) {
		// Source 255 gives 255 and source 0 gives 0. Above the midpoint the destination moves
		// toward white; below it, it is scaled toward black.
		return source > HARD_LIGHT_THRESHOLD ? (int) (((255 - destination) * ((source - HARD_LIGHT_THRESHOLD) / HARD_LIGHT_THRESHOLD)) + destination) 
		 		 						 : (int) ((destination * source) / HARD_LIGHT_THRESHOLD);
	}
	
	protected int lighten(final float source, final float destination) {
		return (int) (source > destination ? source : destination);
	}

	protected int darken(final float source, final float destination) {
		return (int) (source < destination ? source : destination);
	}

	public enum BlendFunction {
		OVERLAY, 
		OVERLAY_TWO,
		OVERLAY_THREE,
		SCREEN, 
		MULTIPLY, 
		SOFT_LIGHT, 
		HARD_LIGHT, 
		LIGHTEN, 
		DARKEN
	}
}
