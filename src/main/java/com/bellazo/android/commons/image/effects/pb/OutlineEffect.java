package com.bellazo.android.commons.image.effects.pb;

import android.graphics.Bitmap;

import com.bellazo.android.commons.image.effects.AbstractEffect;
import com.bellazo.android.commons.image.effects.InvertEffect;

public class OutlineEffect extends AbstractEffect {
	@Override
	public Bitmap applyEffect(Bitmap original) {
		Bitmap sobel = new SobelEdgeEffect().applyEffect(original);
		Bitmap invert = new InvertEffect().applyEffect(sobel);
		
        // Only the intermediate edge bitmap is released; invert, the returned result, may be the
        // same bitmap when the invert works in place.
        if(recycle(sobel, invert)) {
        	System.gc();
        }
		
		return invert;
	}
}
