/*
 * Assembles a six-stage pipeline: four LayerEffect texture stages built from drawables at
 * decreasing alpha (0.75, 0.45, 0.4, 0.1), then a FastCBEffect stage, then a FastHSBEffect stage
 * with saturation 0. As in the other creators, each stage is a SimpleEffectCreator subclass that
 * makes and configures a fresh effect on each create. create clears the pipeline before refilling
 * it and delegating to the parent.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.pb.BlendEffect;
import com.bellazo.android.commons.image.effects.pb.FastCBEffect;
import com.bellazo.android.commons.image.effects.pb.FastHSBEffect;
import com.bellazo.android.commons.image.effects.pb.LayerEffect;
import com.bellazo.android.snapbucket.R;

public class VintageEffectCreator extends PipelineEffectCreator {
    
    public VintageEffectCreator() {}
    
    public ImageEffect create(int width, int height) {
        pipeline.clear();
        
        // Pipeline order follows these calls, not the order in which the methods are declared
        // below. buildCB is declared last but runs fifth, and the saturation stage runs after
        // every texture and brightness stage.
        buildHazyTexture();
        buildSpeckleTexture();
        buildFrostTexture();
        buildSpeckleTexture2();
        buildCB();
        buildSaturation();
        
        return super.create(width, height);
    }

    private void buildHazyTexture() {
        SimpleEffectCreator creator = new SimpleEffectCreator(LayerEffect.class) {
            @Override
            public ImageEffect create(int width, int height) {
                LayerEffect effect = (LayerEffect) super.create(width, height);
                effect.setLayerAlphaPerc(0.75f);
                effect.setLayerImageResId(R.drawable.layer_texture_hazy);
                return effect;
            }
        };
        pipeline.add(creator);
    }
    
    /**
     * Speckle drawable at alpha 0.45 with no blend function set; buildSpeckleTexture2 reuses the
     * same drawable later.
     */
    private void buildSpeckleTexture() {
        SimpleEffectCreator creator = new SimpleEffectCreator(LayerEffect.class) {
            @Override
            public ImageEffect create(int width, int height) {
                LayerEffect effect = (LayerEffect) super.create(width, height);
                effect.setLayerAlphaPerc(0.45f);
                effect.setLayerImageResId(R.drawable.layer_texture_speckle);
                return effect;
            }
        };
        pipeline.add(creator);
    }

    private void buildFrostTexture() {
        SimpleEffectCreator creator = new SimpleEffectCreator(LayerEffect.class) {
            @Override
            public ImageEffect create(int width, int height) {
                LayerEffect effect = (LayerEffect) super.create(width, height);
                effect.setLayerAlphaPerc(0.4f);
                effect.setLayerImageResId(R.drawable.layer_texture_frost);
                return effect;
            }
        };
        pipeline.add(creator);
    }

    private void buildSpeckleTexture2() {
        SimpleEffectCreator creator = new SimpleEffectCreator(LayerEffect.class) {
            @Override
            public ImageEffect create(int width, int height) {
                LayerEffect effect = (LayerEffect) super.create(width, height);
                // Uses the same speckle drawable as the second stage, but at alpha 0.1 and with
                // MULTIPLY as its blend function, while the other three layers leave the blend
                // function unset.
                effect.setLayerAlphaPerc(0.1f);
                effect.setLayerImageResId(R.drawable.layer_texture_speckle);
                effect.setBlendFunction(BlendEffect.BlendFunction.MULTIPLY);
                return effect;
            }
        };
        pipeline.add(creator);
    }

    private void buildSaturation() {
        SimpleEffectCreator creator = new SimpleEffectCreator(FastHSBEffect.class) {
            @Override
            public ImageEffect create(int width, int height) {
                FastHSBEffect effect = (FastHSBEffect) super.create(width, height);
                // Saturation 0.0 is set on the last stage, so it acts on the output of all five
                // earlier stages.
                effect.setSaturation(0.0f);
                return effect;
            }
        };
        
        pipeline.add(creator);
    }
    
    private void buildCB() {
        SimpleEffectCreator creator = new SimpleEffectCreator(FastCBEffect.class) {
            @Override
            public ImageEffect create(int width, int height) {
                FastCBEffect effect = (FastCBEffect) super.create(width, height);
                // Brightness 0.7 and contrast 1.5 act on the image after all four texture layers.
                effect.setBrightness(0.7f);
                effect.setContrast(1.5f);
                return effect;
            }
        };
        
        pipeline.add(creator);
    }
    
}
