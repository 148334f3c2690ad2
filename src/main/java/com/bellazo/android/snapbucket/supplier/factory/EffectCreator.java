package com.bellazo.android.snapbucket.supplier.factory;

import com.bellazo.android.commons.image.effects.ImageEffect;

/**
 * Interface for an object that can produce an ImageEffect
 */
public interface EffectCreator {
	
	/**
	 * Returns a new ImageEffect using the default configuration at the indicated output size.
	 * @param w
	 * @param h
	 * @return
	 */
	ImageEffect create(int w, int h);
	
}
