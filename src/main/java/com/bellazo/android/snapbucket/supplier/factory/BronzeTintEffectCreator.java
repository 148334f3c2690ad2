/*
 * Builds a four-stage image effect in the order vignette layer, light-texture layer blended with
 * SCREEN mode, per-channel curves, then a saturation stage. Each build method appends one
 * anonymous SimpleEffectCreator to the inherited pipeline. create clears that list, calls the
 * build methods in this order and then defers to the superclass. The stage settings are fixed
 * inside the anonymous creators, so every effect this produces is configured the same way.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import android.graphics.Point;
import android.graphics.PorterDuff;

import com.bellazo.android.commons.image.effects.Curve;
import com.bellazo.android.commons.image.effects.CurvesEffect;
import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.pb.FastHSBEffect;
import com.bellazo.android.commons.image.effects.pb.LayerEffect;
import com.bellazo.android.snapbucket.R;

public class BronzeTintEffectCreator extends PipelineEffectCreator {
	@Override
	public ImageEffect create(int w, int h) {
	    // Clearing first keeps repeated create calls from stacking a second set of four stages
	    // onto the previous list.
	    pipeline.clear();
		buildVignette();
		buildLight();
		buildRGBCurves();
		buildSaturation();
		return super.create(w, h);
	}
	
    ///////////////////////////////////////////////////////////////////////////
    //  Internal methods
    ///////////////////////////////////////////////////////////////////////////
    
    private void buildVignette() {
        SimpleEffectCreator texture = new SimpleEffectCreator(LayerEffect.class) {
        	@Override
        	public ImageEffect create(int w, int h) {
        		LayerEffect e = (LayerEffect) super.create(w, h);
        		// The vignette here is added first, at alpha 0.7, whereas the black-and-white and
        		// blue tint creators add it last.
        		e.setLayerAlphaPerc(0.7f);
        		e.setLayerImageResId(R.drawable.vignette_soft);
        		return e;
        	}
	    };
	    pipeline.add(texture);
    }
    
    private void buildLight() {
        SimpleEffectCreator texture = new SimpleEffectCreator(LayerEffect.class) {
        	@Override
        	public ImageEffect create(int w, int h) {
        		LayerEffect e = (LayerEffect) super.create(w, h);
        		e.setLayerAlphaPerc(0.7f);
        		// The light texture comes from a drawable resource, unlike the blue tint's solid
        		// colour, and SCREEN blending means this layer can only lighten the image.
        		e.setLayerImageResId(R.drawable.filter_bronze_light);
        		e.setPorterDuffMode(PorterDuff.Mode.SCREEN);
        		return e;
        	}
	    };
	    pipeline.add(texture);
    }
    
	private void buildRGBCurves() {
        SimpleEffectCreator curves = new SimpleEffectCreator(CurvesEffect.class) {
        	@Override
        	public ImageEffect create(int w, int h) {
        		CurvesEffect e = (CurvesEffect) super.create(w, h);
        		// Each channel gets four control points as x, y pairs spanning 0 to 255; the three
        		// arrays hold identical values, so red, green and blue curves are built from the
        		// same data.
        		Point[] redPoints = new Point[] {
        				new Point(0, 0),
        				new Point(79, 47),
        				new Point(167, 206),
        				new Point(255, 255)
        		};
        		Point[] greenPoints = new Point[] {
    				new Point(0, 0),
    				new Point(79, 47),
    				new Point(167, 206),
    				new Point(255, 255)
        		};
        		Point[] bluePoints = new Point[] {
    				new Point(0, 0),
    				new Point(79, 47),
    				new Point(167, 206),
    				new Point(255, 255)
        		};
        		
        		// The Curve objects are built inside create, so each effect produced gets fresh
        		// curves rather than sharing one set.
        		Curve redCurve = Curve.fromPoints(redPoints);
        		Curve greenCurve = Curve.fromPoints(greenPoints);
        		Curve blueCurve = Curve.fromPoints(bluePoints);
        		
        		e.setCurves(new Curve[] { redCurve, greenCurve, blueCurve });
        		return e;
        	}
        };
        pipeline.add(curves);
	}
	
	private void buildSaturation() {
        SimpleEffectCreator hsb = new SimpleEffectCreator(FastHSBEffect.class) {
        	@Override
        	public ImageEffect create(int w, int h) {
        		FastHSBEffect e = (FastHSBEffect) super.create(w, h);
        		// Saturation 0.80 is applied after the curves stage because buildSaturation is the
        		// last build call in create.
        		e.setSaturation(0.80f);
        		return e;
        	}
        };
        pipeline.add(hsb);
	}
}
