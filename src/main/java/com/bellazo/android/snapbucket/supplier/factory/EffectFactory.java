/*
 * Provides two nested creators that each build an effect through SimpleEffectCreator and then hand
 * it a stored array of resource IDs, one for RetroEffect and one for ResourceCompositeEffect.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.pb.ResourceCompositeEffect;
import com.bellazo.android.commons.image.effects.pb.RetroEffect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EffectFactory {
	private static final Logger logger = LoggerFactory.getLogger(EffectFactory.class);
 
	/**
	 * EffectCreator specifically configured to produce RetroEffect
	 */
	public static class RetroEffectCreator extends SimpleEffectCreator {
		private int[] overlayResourceIds; 

		public RetroEffectCreator(int[] textureResources) {
			super(RetroEffect.class);
			// The caller's array is kept by reference and read on every create call, so changes
			// made to it after construction show up in effects created later.
			this.overlayResourceIds = textureResources;
		}

		@Override
		public ImageEffect create(int w, int h) {
			// The cast relies on the superclass returning an instance of the class passed to its
			// constructor.
			RetroEffect e = (RetroEffect) super.create(w, h);
			e.setResourceIds(overlayResourceIds);
			return e;
		}		
	}
	
	/**
	 * EffectCreator specifically configured to produce ResourceCompositeEffect
	 */
	public static class ResourceCompositeEffectCreator extends SimpleEffectCreator {
		
		private int[] overlayResourceIds;

		public ResourceCompositeEffectCreator(int[] overlayResIds) {
			super(ResourceCompositeEffect.class);
			this.overlayResourceIds = overlayResIds;
		}

		@Override
		public ImageEffect create(int w, int h) {
			ResourceCompositeEffect e = (ResourceCompositeEffect) super.create(w, h);
			// The same stored array is passed to every effect this creator produces.
			e.setResourceIds(overlayResourceIds);
			return e;
		}		
	}
	

}
