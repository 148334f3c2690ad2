/*
 * Builds a five-stage image effect: a vignette layer, a light-texture layer blended with SCREEN
 * mode, per-channel curves, a saturation stage, and finally brightness and contrast. Each build
 * method appends one anonymous SimpleEffectCreator to the inherited pipeline. create clears that
 * list, calls the build methods in this order and then defers to the superclass. The order of the
 * calls in create, not the order the methods are declared, decides the stage order.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import android.graphics.Point;
import android.graphics.PorterDuff;

import com.bellazo.android.commons.image.effects.Curve;
import com.bellazo.android.commons.image.effects.CurvesEffect;
import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.pb.FastCBEffect;
import com.bellazo.android.commons.image.effects.pb.FastHSBEffect;
import com.bellazo.android.commons.image.effects.pb.LayerEffect;
import com.bellazo.android.snapbucket.R;

public class CrossProcessEffectCreator extends PipelineEffectCreator {
	@Override
	public ImageEffect create(int w, int h) {
	    // Without this clear, every create call would append five more stages to those left from
	    // the last call.
	    pipeline.clear();
		buildVignette();
		buildLight();
		buildRGBCurves();
		buildSaturation();
		buildContrast();
		return super.create(w, h);
	}
	
    ///////////////////////////////////////////////////////////////////////////
    //  Internal methods
    ///////////////////////////////////////////////////////////////////////////
    
    private void buildContrast() {
        // Although declared first, this stage is appended last because buildContrast is the final
        // build call in create.
        SimpleEffectCreator curves = new SimpleEffectCreator(FastCBEffect.class) {
        	@Override
        	public ImageEffect create(int w, int h) {
        		FastCBEffect e = (FastCBEffect) super.create(w, h);
        		// Brightness 0.85 with contrast 1.30; the grainy creator uses the same brightness
        		// with contrast 1.20.
        		e.setBrightness(0.85f);
        		e.setContrast(1.30f);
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
        		// Saturation 1.20 is the only value above 1.0 among the creators in this package.
        		e.setSaturation(1.20f);
        		return e;
        	}
        };
        pipeline.add(hsb);
	}
	
	private void buildRGBCurves() {
        SimpleEffectCreator curves = new SimpleEffectCreator(CurvesEffect.class) {
        	@Override
        	public ImageEffect create(int w, int h) {
        		CurvesEffect e = (CurvesEffect) super.create(w, h);
        		// Unlike the bronze creator, each channel gets different control points: red
        		// reaches 255 at x 203, green starts at 27 rather than 0 and ends at (253, 245),
        		// and blue ends at 188 rather than 255.
        		Point[] redPoints = new Point[] {
        				new Point(0, 0),
        				new Point(72, 29),
        				new Point(140, 115),
        				new Point(203, 255)
        		};
        		Point[] greenPoints = new Point[] {
        				new Point(0, 27),
        				new Point(56, 40),
        				new Point(118, 133),
        				new Point(253, 245)
        		};
        		Point[] bluePoints = new Point[] {
        				new Point(0, 0),
        				new Point(43, 49),
        				new Point(115, 135),
        				new Point(255, 188)
        		};
        		
        		// The curves are built on every create call, so no Curve object is shared between
        		// produced effects.
        		Curve redCurve = Curve.fromPoints(redPoints);
        		Curve greenCurve = Curve.fromPoints(greenPoints);
        		Curve blueCurve = Curve.fromPoints(bluePoints);
        		
        		e.setCurves(new Curve[] { redCurve, greenCurve, blueCurve });
        		return e;
        	}
        };
        pipeline.add(curves);
	}
	
    private void buildLight() {
        SimpleEffectCreator texture = new SimpleEffectCreator(LayerEffect.class) {
        	@Override
        	public ImageEffect create(int w, int h) {
        		LayerEffect e = (LayerEffect) super.create(w, h);
        		// Alpha 1.0 is the highest layer alpha any creator here sets; the vignette below
        		// it uses 0.3.
        		e.setLayerAlphaPerc(1.0f);
        		e.setLayerImageResId(R.drawable.filter_xprocess_light);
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
        		e.setLayerAlphaPerc(0.3f);
        		e.setLayerImageResId(R.drawable.vignette_soft);
        		return e;
        	}
	    };
	    pipeline.add(texture);
    }
}
