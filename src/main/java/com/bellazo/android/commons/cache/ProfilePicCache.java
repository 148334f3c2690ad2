/*
 * Specializes the disk-backed web image cache for profile pictures: fetching, disk storage and
 * trimming are inherited, and this class only supplies the logger those inherited methods write to
 * and the placeholder bitmap.
 */
package com.bellazo.android.commons.cache;

import android.graphics.Bitmap;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.utils.Image;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfilePicCache extends PbWebImageCache {

	/**
	 * Shared by all instances; every getLogger() call made by the inherited fetch, disk and trim
	 * code lands here.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ProfilePicCache.class);

	//------–-––––––––-------------------–-------------------–-––––––––-------
	//---
	//--- Constructors
	//---
	//------–-––––––––-------------------–-------------------–-––––––––-------
	
	public ProfilePicCache(String name, File cacheRoot, int maxMemSize, int maxDiskSize) {
		super(name, cacheRoot, maxMemSize, maxDiskSize);
	}
	
	//------–-––––––––-------------------–-------------------–-––––––––-------
	//---
	//--- Protected Methods
	//---
	//------–-––––––––-------------------–-------------------–-––––––––-------
	@Override
	protected Logger getLogger() {
		return logger;
	}
	
	@Override
	protected Bitmap createPlaceholder() {
		// Decoded again on each call, from the resource that Host gives for profile pictures.
		return Image.decodeResource(Host.getInstance().getAppContext().getResources(), Host.getInstance().getProfilePicCachePlaceholder());
	}
}
