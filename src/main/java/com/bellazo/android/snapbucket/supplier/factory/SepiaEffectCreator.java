/*
 * Builds a five-step pipeline: a saturation pass at 0.05, an orange layer blended with
 * OVERLAY_TWO, a second saturation pass at 0.55, a brightness and contrast step, and finally a
 * texture image laid over the result at low alpha. The build methods are declared in a different
 * order from the one create calls them in, and the pipeline follows the calls in create.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.pb.BlendEffect;
import com.bellazo.android.commons.image.effects.pb.FastCBEffect;
import com.bellazo.android.commons.image.effects.pb.FastHSBEffect;
import com.bellazo.android.commons.image.effects.pb.LayerEffect;
import com.bellazo.android.snapbucket.R;
import com.bellazo.imgproc.ColorUtils;

public class SepiaEffectCreator extends PipelineEffectCreator {

  @Override
public ImageEffect create(int width, int height) {
    // The second saturation pass runs after the orange tint, so it acts on the tinted colors and
    // not on the original ones. Reordering these calls changes the result.
    pipeline.clear();
    buildPreSaturation();
    buildOrangeOverlay();
    buildPostSaturation();
    buildCB();
    buildTextureOverlay();
    return super.create(width, height);
  }

  private void buildTextureOverlay() {
    SimpleEffectCreator layerMaker = new SimpleEffectCreator(LayerEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        LayerEffect layerEffect = (LayerEffect)super.create(width, height);
        // This layer uses an image resource in place of a flat color, and it is applied at 0.2
        // alpha as the last step.
        layerEffect.setLayerAlphaPerc(.2f);
        layerEffect.setLayerImageResId(R.drawable.filter_sepia_texture);
        return layerEffect;
      }
    };

    pipeline.add(layerMaker);
  }

  private void buildCB() {
    SimpleEffectCreator cbMaker = new SimpleEffectCreator(FastCBEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        FastCBEffect cbEffect = (FastCBEffect)super.create(width, height);
        // Brightness is below 1 here, at 0.9, while contrast is raised to 1.2, whereas the night
        // vision pipeline raises both.
        cbEffect.setBrightness(.9f);
        cbEffect.setContrast(1.2f);
        return cbEffect;
      }
    };

    pipeline.add(cbMaker);
  }

  private void buildPreSaturation() {
    SimpleEffectCreator satMaker = new SimpleEffectCreator(FastHSBEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        FastHSBEffect satEffect = (FastHSBEffect)super.create(width, height);
        // This first saturation pass uses 0.05, far below the 0.55 of the later pass.
        satEffect.setSaturation(.05f);
        return satEffect;
      }
    };

    pipeline.add(satMaker);
  }

  private void buildOrangeOverlay() {
    SimpleEffectCreator layerMaker = new SimpleEffectCreator(LayerEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        LayerEffect layerEffect = (LayerEffect)super.create(width, height);
        // The opaque orange layer is applied at half strength.
        layerEffect.setLayerColor(ColorUtils.toARGB(255, 250, 165, 45));
        layerEffect.setLayerAlphaPerc(.5f);
        layerEffect.setBlendFunction(BlendEffect.BlendFunction.OVERLAY_TWO);
        return layerEffect;
      }
    };

    pipeline.add(layerMaker);

  }

  private void buildPostSaturation() {
    SimpleEffectCreator satMaker = new SimpleEffectCreator(FastHSBEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        FastHSBEffect satEffect = (FastHSBEffect)super.create(width, height);
        // This pass runs on the orange-tinted image, so its value sets how much of the tint's
        // color is kept.
        satEffect.setSaturation(.55f);
        return satEffect;
      }
    };

    pipeline.add(satMaker);

  }
}
