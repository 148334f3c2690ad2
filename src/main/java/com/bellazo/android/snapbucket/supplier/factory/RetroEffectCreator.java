/*
 * Builds a three-step pipeline: a contrast boost, a saturation change, and then an orange color
 * layer blended with the screen function. The create method empties the inherited list and adds
 * the steps in that order before PipelineEffectCreator wraps them.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.pb.BlendEffect;
import com.bellazo.android.commons.image.effects.pb.FastCBEffect;
import com.bellazo.android.commons.image.effects.pb.FastHSBEffect;
import com.bellazo.android.commons.image.effects.pb.LayerEffect;
import com.bellazo.imgproc.ColorUtils;

public class RetroEffectCreator extends PipelineEffectCreator {

  @Override
public ImageEffect create(int width, int height) {
    // The contrast step runs first, so the saturation and overlay steps work on the
    // higher-contrast image.
    pipeline.clear();
    buildCB();
    buildSaturation();
    buildOrangeOverlay();
    return super.create(width, height);
  }

  private void buildOrangeOverlay() {
    SimpleEffectCreator layerMaker = new SimpleEffectCreator(LayerEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        LayerEffect layerEffect = (LayerEffect)super.create(width, height);
        // The orange is fully opaque as a color, and its strength in the blend comes from the
        // separate 0.58 layer alpha.
        layerEffect.setLayerColor(ColorUtils.toARGB(255, 159, 83, 9));
        layerEffect.setLayerAlphaPerc(.58f);
        // This step selects a BlendEffect blend function, whereas the night vision layer sets a
        // PorterDuff mode.
        layerEffect.setBlendFunction(BlendEffect.BlendFunction.SCREEN);
        return layerEffect;
      }
    };

    pipeline.add(layerMaker);
  }

  private void buildSaturation() {
    SimpleEffectCreator satMaker = new SimpleEffectCreator(FastHSBEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        FastHSBEffect satEffect = (FastHSBEffect)super.create(width, height);
        // Only saturation is set here, so hue and brightness keep the effect's defaults.
        satEffect.setSaturation(.7f);
        return satEffect;
      }
    };

    pipeline.add(satMaker);

  }

  private void buildCB() {
    SimpleEffectCreator cbMaker = new SimpleEffectCreator(FastCBEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        FastCBEffect cbEffect = (FastCBEffect)super.create(width, height);
        // This is the same contrast value of 1.25 that the lomo-ish pipeline uses.
        cbEffect.setContrast(1.25f);
        return cbEffect;
      }
    };

    pipeline.add(cbMaker);
  }
}
