/*
 * Runs a list of effect creators in sequence on one bitmap. Each step is created on demand with
 * this effect's width and height and applied to the previous step's output. When a step returns a
 * different bitmap, the old one is recycled at once, so only the latest result is kept. The
 * running step is held in a volatile field, so cancel can forward the cancellation to it.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import android.graphics.Bitmap;
import android.os.Debug;

import com.bellazo.android.commons.image.effects.AbstractEffect;
import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.snapbucket.Debuggables;
import com.bellazo.android.snapbucket.storage.ImageStorage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An effect pipeline is a whole set of effects that are intended to be applied in sequence.
 * The pipeline supplies the input bitmap to the first effect and the output bitmap of the last
 * element in the pipeline is returned from its own apply method.
 */
public class PipelineEffect extends AbstractEffect {
  private static final Logger logger = LoggerFactory.getLogger(PipelineEffect.class);
  /**
   * setPipeline replaces this list as a whole, so addToPipeline appends to whichever list was set
   * last. If the list is null, applyEffect returns its input unchanged.
   */
  private List<EffectCreator> pipeline = new ArrayList<EffectCreator>();
  /** The step now running, which cancel() passes on to. */
  private volatile ImageEffect currentEffect;

  public void setPipeline(List<EffectCreator> pipeline) {
    this.pipeline = pipeline;
  }

  public void addToPipeline(EffectCreator imageEffect) {
    this.pipeline.add(imageEffect);
  }

  @Override
public Bitmap applyEffect(Bitmap image) {
    Bitmap result = image;
    // This timestamp only groups the debug dump file names of one run.
    long effectRunId = System.currentTimeMillis();

    if (pipeline != null) {
      int curEffect = 0;
      long totalPipelineTime = 0;
      for (EffectCreator effectCreator : pipeline) {
        curEffect++;
        // Steps are created lazily inside the loop, so each run gets new step instances.
        ImageEffect effect = effectCreator.create(width, height);
        // The step is published before the cancellation check, so a cancel that arrives after this
        // point still reaches the step that is about to run.
        currentEffect = effect;
        checkCancelled();
        String output = "";
        String name = effect.getClass().getSimpleName();
        long startTime = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
          output += "Start effect: " + name;
          logger.debug(output);
        }

        // On the first step, oldBitmap is the caller's own input. If that step returns a new
        // bitmap, the caller's bitmap is recycled too, so callers must not reuse it afterward.
        // Steps that work in place return the same object, and their bitmap is left alone.
        Bitmap oldBitmap = result;
        result = effect.applyEffect(result);
        if(oldBitmap != result) {
          if(!oldBitmap.isRecycled()) {
            oldBitmap.recycle();
            System.gc(); 
          }
        }
        
        if (Debuggables.DEBUG_DUMP_EFFECT_STEPS) {
          // The dump files are numbered from 1, for example effect_run_<id>_step_1.png for the
          // first step.
          ImageStorage.getInstance().saveSomewhere("effect_run_" + effectRunId + "_step_" + curEffect + ".png", result, Bitmap.CompressFormat.PNG, 100);
        }

        long time = (System.currentTimeMillis() - startTime);
        totalPipelineTime += time;
        if (logger.isDebugEnabled()) {
          logger.debug("End effect : " + name + " " + time + "ms");
        }
        logger.debug("Native heap size after effect: " + Debug.getNativeHeapAllocatedSize());
      }
      
      if (logger.isDebugEnabled()) {
        logger.debug("Pipeline finished: " + totalPipelineTime + "ms");
      }
    }
    // If the pipeline is null or empty, this is the original input bitmap.
    return result;
  }

  @Override
  public void cancel() {
    super.cancel();
    // The volatile field is read once into a local, so the null check and the cancel call use the
    // same step.
    ImageEffect effect = currentEffect;
    if (effect != null) {
      effect.cancel();
    }
  }
}
