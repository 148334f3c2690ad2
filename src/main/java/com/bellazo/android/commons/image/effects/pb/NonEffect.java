package com.bellazo.android.commons.image.effects.pb;

import android.graphics.Bitmap;

import com.bellazo.android.commons.image.effects.AbstractEffect;

/**
 * A housekeeping class that does nothing so that MULTI effects that don't have anything to do can simply return this one.
 *
 */
public class NonEffect extends AbstractEffect {
	@Override
	public Bitmap applyEffect(Bitmap original) {
		// Returns the same instance, so recycling the result recycles the input.
		return original;
	}
}
