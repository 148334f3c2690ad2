/*
 * Delegates layer blending to one of two blend effects. It uses BlendEffect when a blend function
 * is set, and PorterDuffEffect otherwise. It copies the layer settings and output size into that
 * effect, then returns its result with the input image as the destination. setBlendFunction and
 * setPorterDuffMode clear each other, so the last one called decides.
 */
package com.bellazo.android.commons.image.effects.pb;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;

import com.bellazo.android.commons.image.effects.AbstractEffect;

public class LayerEffect extends AbstractEffect {

	/**
	 * When left unset this is 0, which in BlendEffect's mix keeps the destination colors
	 * unchanged.
	 */
	private float layerAlphaPerc;
	private int layerColor;
	private Integer layerImageResId;
	private BlendEffect.BlendFunction blendFunction;
	private PorterDuff.Mode mode;

	public void setBlendFunction(BlendEffect.BlendFunction blendFunction) {
		this.blendFunction = blendFunction;
		this.mode = null;
	}
	
	public void setPorterDuffMode(PorterDuff.Mode mode) {
		this.mode = mode;
		this.blendFunction = null;
	}
	
	public void setLayerAlphaPerc(float layerAlphaPerc) {
		this.layerAlphaPerc = layerAlphaPerc;
	}
	
	public void setLayerColor(final int layerColor) {
		this.layerColor = layerColor;
	}
	
	public void setLayerImageResId(Integer layerImageResId) {
		this.layerImageResId = layerImageResId;
	}

	@Override
	public Bitmap applyEffect(final Bitmap image) {
		Bitmap dest = null;
		
		try {
			// the blend effect works on the destination directly and manages recycling
			AbstractBlendEffect e;
			
			// With neither setter called, both fields are null, and this falls through to
			// PorterDuffEffect with a null mode.
			if (blendFunction != null) {
				e = new BlendEffect();
				((BlendEffect)e).setFunction(blendFunction);
			} else {
				e = new PorterDuffEffect();
				((PorterDuffEffect)e).setMode(mode);
			}
			
			// Both the id and the color are passed on; in BlendEffect the color is used only when
			// no layer bitmap is present.
			e.setSourceId(layerImageResId);
			e.setPercentage(layerAlphaPerc);
			e.setSourceColor(layerColor);
			
			e.setDestination(image);
			e.setSize(width, height);
			
			// The argument is null because AbstractBlendEffect ignores it and reads the
			// destination instead.
			dest = e.applyEffect(null);
		} finally {
		    if (recycleOriginal(image, dest)) {
		    	System.gc();
		    }
		}
		
		return dest;
	}
	
}
