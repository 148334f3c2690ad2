/*
 * Instantiates a fresh effect of the stored class on each call through its no-argument
 * constructor, then sizes it; the anonymous subclasses in the other creators cast and configure
 * this result.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import com.bellazo.android.commons.image.effects.ImageEffect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns a new instance of the same effect instead of keeping a single instance as a member.
 *
 */
public class SimpleEffectCreator implements EffectCreator {
    private static final Logger logger = LoggerFactory.getLogger(SimpleEffectCreator.class);
    private Class<? extends ImageEffect> clazz;
    
    public SimpleEffectCreator(Class<? extends ImageEffect> clazz) {
        this.clazz = clazz;
    }
    
    public ImageEffect create(int width, int height) {
        ImageEffect instance = null;
        
        try {
            // Any exception here is logged and swallowed, and if construction itself fails, null
            // is returned.
            instance = clazz.newInstance();
            instance.setSize(width, height);
        } catch (Exception e) {
            logger.error("Failed to create effect instance.", e);
        }
        
        return instance;
    }
}
