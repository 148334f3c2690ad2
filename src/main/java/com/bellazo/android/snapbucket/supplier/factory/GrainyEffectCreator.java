/*
 * Builds a five-stage image effect: a saturation stage, per-channel curves, brightness and
 * contrast, a texture layer, then a vignette layer. Each build method appends one anonymous
 * SimpleEffectCreator to the inherited pipeline. create clears that list, calls the build methods
 * in this order and then defers to the superclass. Only the call order in create sets the stage
 * order.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import android.graphics.Point;

import com.bellazo.android.commons.image.effects.Curve;
import com.bellazo.android.commons.image.effects.CurvesEffect;
import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.pb.FastCBEffect;
import com.bellazo.android.commons.image.effects.pb.FastHSBEffect;
import com.bellazo.android.commons.image.effects.pb.LayerEffect;
import com.bellazo.android.snapbucket.R;

public class GrainyEffectCreator extends PipelineEffectCreator {
	@Override
	public ImageEffect create(int w, int h) {
	    // Clearing first keeps repeated create calls from appending five more stages to the
	    // previous list.
	    pipeline.clear();
		buildSaturation();
		buildRGBCurves();
		buildCB();
		buildTexture();
		buildVignette();
		return super.create(w, h);
	}
	
    ///////////////////////////////////////////////////////////////////////////
    //  Internal methods
    ///////////////////////////////////////////////////////////////////////////
    
	private void buildSaturation() {
        SimpleEffectCreator hsb = new SimpleEffectCreator(FastHSBEffect.class) {
        	@Override
        	public ImageEffect create(int w, int h) {
        		FastHSBEffect e = (FastHSBEffect) super.create(w, h);
        		// Saturation 0.75 is applied first here, before the curves, unlike the bronze and
        		// cross-process creators, which set saturation after their curves.
        		e.setSaturation(0.75f);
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
        		// Red and green each have four control points with the same endpoints (0,0) and
        		// (255,255) but different middle points: red uses (66, 34) and (198, 210), green
        		// (60, 54) and (176, 233).
        		Point[] redPoints = new Point[] {
        				new Point(0, 0),
        				new Point(66, 34),
        				new Point(198, 210),
        				new Point(255, 255)
        		};
        		Point[] greenPoints = new Point[] {
    				new Point(0, 0),
    				new Point(60, 54),
    				new Point(176, 233),
    				new Point(255, 255)
        		};
        		
        		// Blue has only three control points, against four for red and green; its middle
        		// point (147, 155) lies close to the straight line between its endpoints.
        		Point[] bluePoints = new Point[] {
    				new Point(0, 0),
    				new Point(147, 155),
    				new Point(255, 255)
        		};
        		
        		// The curves are built inside create, so each produced effect gets its own Curve
        		// objects.
        		Curve redCurve = Curve.fromPoints(redPoints);
        		Curve greenCurve = Curve.fromPoints(greenPoints);
        		Curve blueCurve = Curve.fromPoints(bluePoints);
        		
        		e.setCurves(new Curve[] { redCurve, greenCurve, blueCurve });
        		return e;
        	}
        };
        pipeline.add(curves);
	}
	
    private void buildCB() {
        SimpleEffectCreator cb = new SimpleEffectCreator(FastCBEffect.class) {
        	@Override
        	public ImageEffect create(int w, int h) {
        		FastCBEffect e = (FastCBEffect) super.create(w, h);
        		// Brightness 0.85 and contrast 1.20 come after the curves because buildCB is the
        		// third build call.
        		e.setBrightness(0.85f);
        		e.setContrast(1.20f);
        		return e;
        	}
        };
        pipeline.add(cb);
    }    

    private void buildTexture() {
        SimpleEffectCreator texture = new SimpleEffectCreator(LayerEffect.class) {
        	@Override
        	public ImageEffect create(int w, int h) {
        		LayerEffect e = (LayerEffect) super.create(w, h);
        		// The texture layer uses alpha 0.5 and sets no PorterDuff mode, unlike the
        		// SCREEN-blended light layers in the bronze and cross-process creators.
        		e.setLayerAlphaPerc(0.5f);
        		e.setLayerImageResId(R.drawable.filter_grainy_texture);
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
        		// The vignette is built last, at alpha 0.6, so it comes after the texture layer.
        		e.setLayerAlphaPerc(0.6f);
        		e.setLayerImageResId(R.drawable.vignette_soft);
        		return e;
        	}
	    };
	    pipeline.add(texture);
    }
    
}
