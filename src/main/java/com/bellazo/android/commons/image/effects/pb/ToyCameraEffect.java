package com.bellazo.android.commons.image.effects.pb;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.image.effects.VariableBlurEffect;
import com.bellazo.android.commons.utils.Image;

/**
 * Toy camera effect. The last resource is used as a blur mask for a variable blur, then the
 * remaining resources are composited onto the blurred image.
 */
public class ToyCameraEffect extends ResourceCompositeEffect {

    /*
      * (non-Javadoc)
      *
      * @see ResourceCompositeEffect#applyEffect(android.graphics.Bitmap)
      */

    @Override
    public Bitmap applyEffect(Bitmap image) {
        // Requires resourceUris to be non-null with at least one entry; the last entry is the blur
        // mask. setResourceUris then replaces the field with the remaining entries, which super
        // composites, and the original entries are restored afterwards.
        Uri[] originalUris = resourceUris;
        Uri blurMask = resourceUris[resourceUris.length - 1];
        Uri [] newArray = new Uri[resourceUris.length-1];
        System.arraycopy(resourceUris, 0, newArray, 0, newArray.length);
        setResourceUris(newArray);

        Bitmap tempBitmap = Host.getBitmap(blurMask);
        // Crops the mask to the image's dimensions so it lines up pixel for pixel.
        Bitmap blurMaskBitmap = Image.centerCrop(tempBitmap, new Rect(0, 0, image.getWidth(), image.getHeight()));
        // The loaded mask is recycled only when centerCrop produced a separate bitmap.
        if (tempBitmap != blurMaskBitmap) {
            tempBitmap.recycle();
            System.gc();
        }

        VariableBlurEffect vbEffect = new VariableBlurEffect();
        vbEffect.setBlurMask(blurMaskBitmap);

        Bitmap blurredBitmap = vbEffect.applyEffect(image);
        // The mask is no longer needed once the blur has been applied.
        blurMaskBitmap.recycle();
        System.gc();

        Bitmap finalBitmap;
        try {
            finalBitmap = super.applyEffect(blurredBitmap);
        } finally {
            setResourceUris(originalUris);
        }
        if (finalBitmap != blurredBitmap) {
            blurredBitmap.recycle();
            System.gc();
        }
        return finalBitmap;
    }
}
