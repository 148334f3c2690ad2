/*
 * Builds a three-step pipeline: grayscale, then a brightness and contrast boost, then a dark green
 * color layer at half strength blended in screen mode. The create method empties the inherited
 * list before adding these steps, so repeated calls do not stack duplicate steps.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import android.graphics.PorterDuff;

import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.pb.FastCBEffect;
import com.bellazo.android.commons.image.effects.pb.GrayscaleEffect;
import com.bellazo.android.commons.image.effects.pb.LayerEffect;
import com.bellazo.imgproc.ColorUtils;

public class NightVisionEffectCreator extends PipelineEffectCreator {

  @Override
public ImageEffect create(int width, int height) {
    pipeline.clear();
    buildGrayscale();
    buildCB();
    buildGreen();
    return super.create(width, height);
  }

  private void buildGrayscale() {
    SimpleEffectCreator grayScaleCreator = new SimpleEffectCreator(GrayscaleEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        // The grayscale output gives the green layer a neutral base, so the final tint comes from
        // that layer alone.
        return (GrayscaleEffect)super.create(width, height);
      }
    };
    pipeline.add(grayScaleCreator);
  }

  private void buildCB() {
    SimpleEffectCreator cbMaker = new SimpleEffectCreator(FastCBEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        FastCBEffect cbEffect = (FastCBEffect)super.create(width, height);
        // Both factors are above 1, with brightness at 1.2 and contrast at 1.15, which suggests it
        // lifts the gray image before tinting.
        cbEffect.setBrightness(1.2f);
        cbEffect.setContrast(1.15f);
        return cbEffect;
      }
    };

    pipeline.add(cbMaker);
  }

  private void buildGreen() {
    SimpleEffectCreator layerMaker = new SimpleEffectCreator(LayerEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        LayerEffect layerEffect = (LayerEffect)super.create(width, height);
        // The layer is fully opaque green with only the green channel set, at 95. Its strength
        // comes from the separate 0.5 alpha.
        layerEffect.setLayerColor(ColorUtils.toARGB(255, 0, 95, 0));
        layerEffect.setLayerAlphaPerc(.5f);
        // Screen compositing (S + D − S·D) never darkens, so dark areas gain green while white
        // stays white.
        layerEffect.setPorterDuffMode(PorterDuff.Mode.SCREEN);
        return layerEffect;
      }
    };

    pipeline.add(layerMaker);

  }
}
