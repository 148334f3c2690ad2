/*
 * Builds a four-stage image effect: contrast and brightness, a saturation stage, a solid colour
 * layer blended with SCREEN mode, and a vignette layer. Each build method appends one anonymous
 * SimpleEffectCreator to the inherited pipeline. create rebuilds that list on every call and only
 * then hands off to the superclass, so the stages arrive in the order the build calls are made.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import android.graphics.PorterDuff;

import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.pb.FastCBEffect;
import com.bellazo.android.commons.image.effects.pb.FastHSBEffect;
import com.bellazo.android.commons.image.effects.pb.LayerEffect;
import com.bellazo.android.snapbucket.R;
import com.bellazo.imgproc.ColorUtils;

public class BlueTintEffectCreator extends PipelineEffectCreator {
	@Override
	public ImageEffect create(int w, int h) {
	    // Without this clear, each call would add four more stages on top of those left by the
	    // previous call.
	    pipeline.clear();
		buildCB();
		buildSaturation();
		buildBlue();
		buildVignette();
		return super.create(w, h);
	}
	
    ///////////////////////////////////////////////////////////////////////////
    //  Internal methods
    ///////////////////////////////////////////////////////////////////////////

    private void buildCB() {
        SimpleEffectCreator cb = new SimpleEffectCreator(FastCBEffect.class) {
        	@Override
        	public ImageEffect create(int w, int h) {
        		FastCBEffect e = (FastCBEffect) super.create(w, h);
        		e.setBrightness(1.20f);
        		// Contrast 1.4 is higher than the 1.15 the black-and-white creator uses with the
        		// same brightness of 1.20.
        		e.setContrast(1.4f);
        		return e;
        	}
        };
        pipeline.add(cb);
    }    
    
	private void buildSaturation() {
	    SimpleEffectCreator hsb = new SimpleEffectCreator(FastHSBEffect.class) {
        	@Override
        	public ImageEffect create(int w, int h) {
        		FastHSBEffect e = (FastHSBEffect) super.create(w, h);
        		e.setSaturation(0.20f);
        		return e;
        	}
	    };
	    pipeline.add(hsb);
	}
	
    private void buildBlue() {
        SimpleEffectCreator texture = new SimpleEffectCreator(LayerEffect.class) {
        	@Override
        	public ImageEffect create(int w, int h) {
        		LayerEffect e = (LayerEffect) super.create(w, h);
        		// This layer is given a colour from ColorUtils.toARGB rather than an image
        		// resource, and SCREEN blending, which in Android's PorterDuff modes can only
        		// lighten the pixels beneath.
        		e.setLayerColor(ColorUtils.toARGB(204, 2, 168, 194));
        		e.setPorterDuffMode(PorterDuff.Mode.SCREEN);
        		return e;
        	}
	    };
	    pipeline.add(texture);
    }   
    
    private void buildVignette() {
        SimpleEffectCreator texture = new SimpleEffectCreator(LayerEffect.class) {
        	@Override
        	public ImageEffect create(int w, int h) {
        		LayerEffect e = (LayerEffect) super.create(w, h);
        		// The vignette uses alpha 0.5, against 0.4 in the black-and-white creator, and is
        		// built last, after the tint layer.
        		e.setLayerAlphaPerc(0.5f);
        		e.setLayerImageResId(R.drawable.vignette_soft);
        		return e;
        	}
	    };
	    pipeline.add(texture);
    }
    	
}
