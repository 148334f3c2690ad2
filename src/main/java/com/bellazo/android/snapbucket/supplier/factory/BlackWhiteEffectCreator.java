/*
 * Builds a three-stage image effect: a contrast and brightness stage, a saturation stage and a
 * layer stage using the vignette_soft drawable. Each build method appends one anonymous
 * SimpleEffectCreator that configures the effect it creates. create refills the inherited pipeline
 * in that order and then defers to the superclass.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.pb.FastCBEffect;
import com.bellazo.android.commons.image.effects.pb.FastHSBEffect;
import com.bellazo.android.commons.image.effects.pb.LayerEffect;
import com.bellazo.android.snapbucket.R;

public class BlackWhiteEffectCreator extends PipelineEffectCreator {
	@Override
	public ImageEffect create(int w, int h) {
	    // Clearing first stops repeated create calls from appending another copy of every stage to
	    // the list left by the previous call.
	    pipeline.clear();
		buildCB();
		buildSaturation();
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
        		// The cast relies on the superclass creator returning an instance of the class
        		// passed to its constructor.
        		FastCBEffect e = (FastCBEffect) super.create(w, h);
        		e.setBrightness(1.20f);
        		e.setContrast(1.15f);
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
        		// A saturation of 0.0 is the lowest value any creator in this package sets; the
        		// blue tint uses 0.20.
        		e.setSaturation(0.0f);
        		return e;
        	}
	    };
	    pipeline.add(hsb);
	}
	
    private void buildVignette() {
        SimpleEffectCreator texture = new SimpleEffectCreator(LayerEffect.class) {
        	@Override
        	public ImageEffect create(int w, int h) {
        		LayerEffect e = (LayerEffect) super.create(w, h);
        		e.setLayerAlphaPerc(0.4f);
        		e.setLayerImageResId(R.drawable.vignette_soft);
        		return e;
        	}
	    };
	    pipeline.add(texture);
    }    
    	
}
