package com.bellazo.android.commons.image.effects.pb;

import android.graphics.Bitmap;

import com.bellazo.android.commons.image.effects.HSBAdjustEffect;

/**
 * Retro effect: reduces the saturation of the image and then composites the overlay resources onto it.
 */
public class RetroEffect extends ResourceCompositeEffect {

    /*
      * (non-Javadoc)
      *
      * @see com.bellazo.android.commons.image.effects.AbstractEffect#applyEffect(android.graphics.Bitmap)
      */

    @Override
    public Bitmap applyEffect(Bitmap image) {
        HSBAdjustEffect hsbEffect = new HSBAdjustEffect();
        // The negative factor lowers saturation before the overlays are composited.
        hsbEffect.setSFactor(-0.52f);

        Bitmap contrastBitmap = hsbEffect.applyEffect(image);
        Bitmap finalBitmap = super.applyEffect(contrastBitmap);
        // The intermediate is recycled only when super returned a different bitmap. Recycling the
        // returned bitmap would hand the caller a recycled image.
        if (contrastBitmap != finalBitmap) {
            contrastBitmap.recycle();
            System.gc();
        }
        return finalBitmap;
    }
}
