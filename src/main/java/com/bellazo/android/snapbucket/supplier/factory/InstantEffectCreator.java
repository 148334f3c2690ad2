/*
 * Builds a windowed layer effect that ignores the requested width and height and always uses a 600
 * by 600 size, the instant frame drawable and a fixed photo area.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import android.graphics.Rect;

import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.pb.WindowedLayerEffect;
import com.bellazo.android.snapbucket.R;

public class InstantEffectCreator implements EffectCreator {

  public ImageEffect create(int width, int height) {
    WindowedLayerEffect layerEffect = new WindowedLayerEffect();
    layerEffect.setSize(600, 600);
    layerEffect.setLayerImageResId(R.drawable.frame_instant);
    // As an Android Rect of left, top, right, bottom, the photo area is 362 by 301 pixels.
    layerEffect.setPhotoArea(new Rect(14, 10, 376, 311));
    return layerEffect;
  }
}
