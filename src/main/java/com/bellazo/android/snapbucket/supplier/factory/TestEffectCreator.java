/*
 * Builds a pipeline with a single ResourceCompositeEffect stage.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.pb.ResourceCompositeEffect;

public class TestEffectCreator extends PipelineEffectCreator {
    
    public TestEffectCreator() {}
    
    public ImageEffect create(int width, int height) {
        // Cleared so each call holds exactly one stage rather than one more per call.
        pipeline.clear();
        
        buildLightEffectsOrange();
        
        return super.create(width, height);
    }

    private void buildLightEffectsOrange() {
        // The override only casts the new instance to ResourceCompositeEffect and sets nothing
        // further, so the stage acts as a plain SimpleEffectCreator would.
        SimpleEffectCreator creator = new SimpleEffectCreator(ResourceCompositeEffect.class) {
            @Override
            public ImageEffect create(int width, int height) {
                ResourceCompositeEffect effect = (ResourceCompositeEffect) super.create(width, height);
                
                return effect;
            }
        };
        pipeline.add(creator);
    }
}
