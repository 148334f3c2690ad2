/*
 * Assembles a fixed five-stage pipeline: a FastHSBEffect stage, a FastCBEffect stage, per-channel
 * curves, then two LayerEffect stages drawn from drawables. Each build method adds one
 * SimpleEffectCreator subclass whose create makes a fresh, sized effect and applies hard-coded
 * settings, so the settings are applied again on every create of the pipeline. create clears and
 * refills the pipeline before delegating to the parent.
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

public class ToyCameraEffectCreator extends PipelineEffectCreator {
    
    public ToyCameraEffectCreator() {}
    
    public ImageEffect create(int width, int height) {
        // Stages run in the order they are added here, and clearing first stops a second call from
        // doubling them.
        pipeline.clear();
        buildHSB();
        buildCB();
        buildRGBCurves();
        buildSand();
        buildLight();
        
        return super.create(width, height);
    }
    
    private void buildHSB() {
        // A hue of -10 and a saturation of 0.5 are set on each fresh instance, in whatever units
        // FastHSBEffect uses.
        SimpleEffectCreator creator = new SimpleEffectCreator(FastHSBEffect.class) {
            @Override
            public ImageEffect create(int width, int height) {
                FastHSBEffect effect = (FastHSBEffect) super.create(width, height);
                effect.setHue(-10);
                effect.setSaturation(0.5f);
                return effect;
            }
        };
        
        pipeline.add(creator);
    }
    
    /**
     * Adds brightness 1.35 and contrast 1.15, applied after the HSB stage.
     */
    private void buildCB() {
        SimpleEffectCreator creator = new SimpleEffectCreator(FastCBEffect.class) {
            @Override
            public ImageEffect create(int width, int height) {
                FastCBEffect effect = (FastCBEffect) super.create(width, height);
                effect.setBrightness(1.35f);
                effect.setContrast(1.15f);
                return effect;
            }
        };
        
        pipeline.add(creator);
    }

    private void buildRGBCurves() {
        SimpleEffectCreator creator = new SimpleEffectCreator(CurvesEffect.class) {
            @Override
            public ImageEffect create(int width, int height) {
                CurvesEffect effect = (CurvesEffect) super.create(width, height);
                // Each array holds four (x, y) control points for one channel, listed in ascending
                // x.
                Point[] reds = new Point[] {
                        new Point(30, 0),
                        new Point(87, 77),
                        new Point(205, 195),
                        new Point(255, 255)
                };
                
                Point[] greens = new Point[] {
                        new Point(0, 0),
                        new Point(56, 28),
                        new Point(168, 207),
                        new Point(253, 255)
                };
                
                Point[] blues = new Point[] {
                        new Point(0, 0),
                        new Point(24, 32),
                        new Point(148, 150),
                        new Point(207, 254)
                };
                
                Curve redCurve = Curve.fromPoints(reds);
                Curve greenCurve = Curve.fromPoints(greens);
                Curve blueCurve = Curve.fromPoints(blues);
                
                // The curves are passed in red, green, blue order, matching the arrays they were
                // built from.
                effect.setCurves(new Curve[] { redCurve, greenCurve, blueCurve });
                return effect;
            }
        };
        
        pipeline.add(creator);
    }
    
    private void buildSand() {
        SimpleEffectCreator creator = new SimpleEffectCreator(LayerEffect.class) {
            @Override
            public ImageEffect create(int width, int height) {
                // Blends the texture drawable at alpha 0.5 with no Porter-Duff mode set, which
                // leaves LayerEffect's default combination in place.
                LayerEffect effect = (LayerEffect) super.create(width, height);
                effect.setLayerAlphaPerc(0.5f);
                effect.setLayerImageResId(R.drawable.filter_toy_texture);
                return effect;
            }
        };
        
        pipeline.add(creator);
    }
    
    private void buildLight() {
        SimpleEffectCreator creator = new SimpleEffectCreator(LayerEffect.class) {
            @Override
            public ImageEffect create(int width, int height) {
                LayerEffect effect = (LayerEffect) super.create(width, height);
                effect.setLayerAlphaPerc(1.0f);
                effect.setLayerImageResId(R.drawable.filter_toy_light);
                // SCREEN computes src + dst - src*dst per channel, so this layer at full alpha 1.0
                // can only lighten the image and never darkens it.
                effect.setPorterDuffMode(PorterDuff.Mode.SCREEN);
                return effect;
            }
        };
        
        pipeline.add(creator);
    }

}
