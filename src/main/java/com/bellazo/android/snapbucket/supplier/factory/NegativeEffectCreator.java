/*
 * Wraps one default NegativeEffect in a pipeline. The create method empties the inherited list,
 * adds a single step creator and lets PipelineEffectCreator return a PipelineEffect over that one
 * step.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.pb.NegativeEffect;

public class NegativeEffectCreator extends PipelineEffectCreator {

  @Override
public ImageEffect create(int width, int height) {
    pipeline.clear();
    buildNegative();
    return super.create(width, height);
  }

  private void buildNegative() {
    SimpleEffectCreator negativeCreator = new SimpleEffectCreator(NegativeEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        // The step needs no settings beyond the size that the superclass already applies.
        return (NegativeEffect)super.create(width, height);
      }
    };
    pipeline.add(negativeCreator);
  }
}
