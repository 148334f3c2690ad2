/*
 * Builds a four-stage pipeline: grayscale, posterize to 5 levels, a levels adjustment, then a
 * color lookup through a Gradient made from the constructor's knot, color and type arrays. Only
 * the gradient can be configured; the other settings are fixed. create clears the pipeline, adds
 * the stages in that order and delegates to the parent.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.LevelsEffect;
import com.bellazo.android.commons.image.effects.LookupEffect;
import com.bellazo.android.commons.image.effects.PosterizeEffect;
import com.bellazo.android.commons.image.effects.pb.GrayscaleEffect;
import com.bellazo.imgproc.Gradient;

public class WarholEffectCreator extends PipelineEffectCreator {
    
    /**
     * The three arrays are stored by reference, not copied, and are read again on each create, so
     * changes the caller makes later affect effects created later.
     */
    private int[] xKnots;
    private int[] colors;
    private byte[] types;
    
    public WarholEffectCreator(int[] xKnots, int[] colors, byte[] types) {
        this.xKnots = xKnots;
        this.colors = colors;
        this.types = types;
    }
    
    public ImageEffect create(int width, int height) {
        pipeline.clear();
        
        buildGrayscale();
        buildPosterize();
        buildLevels();
        buildLookup();
        
        return super.create(width, height);
    }

    private void buildGrayscale() {
        // The override adds no settings; it only narrows the type of the new instance.
        SimpleEffectCreator creator = new SimpleEffectCreator(GrayscaleEffect.class) {
            @Override
            public ImageEffect create(int width, int height) {
                GrayscaleEffect effect = (GrayscaleEffect) super.create(width, height);
                return effect;
            }
        };
        
        pipeline.add(creator);
    }

    private void buildPosterize() {
        SimpleEffectCreator creator = new SimpleEffectCreator(PosterizeEffect.class) {
            @Override
            public ImageEffect create(int width, int height) {
                PosterizeEffect effect = (PosterizeEffect) super.create(width, height);
                effect.setNumLevels(5);
                return effect;
            }
        };
        
        pipeline.add(creator);
    }
    
    private void buildLevels() {
        SimpleEffectCreator creator = new SimpleEffectCreator(LevelsEffect.class) {
            @Override
            public ImageEffect create(int width, int height) {
                LevelsEffect effect = (LevelsEffect) super.create(width, height);
                effect.setLowLevel(0.0f);
                // 194/256 = 0.7578125, so the high input level is given as a fraction of 256, not
                // 255.
                effect.setHighLevel(194.0f / 256.0f);
                effect.setLowOutputLevel(0.0f);
                effect.setHighOutputLevel(1.0f);
                return effect;
            }
        };
        
        pipeline.add(creator);
    }
    
    private void buildLookup() {
        SimpleEffectCreator creator = new SimpleEffectCreator(LookupEffect.class) {
            @Override
            public ImageEffect create(int width, int height) {
                LookupEffect effect = (LookupEffect) super.create(width, height);
                
                // A new Gradient is built on every create from the current array contents, so each
                // LookupEffect gets its own colormap.
                Gradient gradient = new Gradient(xKnots, colors, types);
                effect.setColormap(gradient);
                
                return effect;
            }
        };
        
        pipeline.add(creator);
    }
}
