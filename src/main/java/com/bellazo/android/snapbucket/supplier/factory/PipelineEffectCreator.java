package com.bellazo.android.snapbucket.supplier.factory;

import com.bellazo.android.commons.image.effects.ImageEffect;

import java.util.ArrayList;
import java.util.List;

/**
 * An effect pipeline is a whole set of effects that are intended to be applied in sequence.
 * The pipeline supplies the input bitmap to the first effect and the output bitmap of the last
 * element in the pipeline is returned from its own apply method.
 */
public class PipelineEffectCreator extends SimpleEffectCreator {
  /**
   * This same list goes to every PipelineEffect built here. Subclasses that clear and refill it on
   * create therefore also change effects made earlier.
   */
  protected List<EffectCreator> pipeline;

  public PipelineEffectCreator() {
    this(new ArrayList<EffectCreator>());
  }

  public PipelineEffectCreator(List<EffectCreator> pipeline) {
    super(PipelineEffect.class);
    this.pipeline = pipeline;
  }

  public void setPipeline(List<EffectCreator> pipeline) {
    this.pipeline = pipeline;
  }

  @Override
public ImageEffect create(int width, int height) {
    PipelineEffect pipelineEffect = (PipelineEffect)super.create(width, height);
    pipelineEffect.setPipeline(pipeline);
    return pipelineEffect;
  }
}
