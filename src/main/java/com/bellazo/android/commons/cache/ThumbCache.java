/*
 * Specializes the disk-backed web image cache for thumbnails, supplying its own logger and
 * placeholder and a larger download buffer for the inherited fetch path.
 */
package com.bellazo.android.commons.cache;

import android.graphics.Bitmap;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.utils.Image;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThumbCache extends PbWebImageCache {

	private static final Logger logger = LoggerFactory.getLogger(ThumbCache.class);

	//------–-––––––––-------------------–-------------------–-––––––––-------
	//---
	//--- Constructors
	//---
	//------–-––––––––-------------------–-------------------–-––––––––-------
	
	public ThumbCache(String name, File cacheRoot, int maxMemSize, int maxDiskSize) {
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
		// Uses the thumbnail resource from Host, not the profile-picture one.
		return Image.decodeResource(Host.getInstance().getAppContext().getResources(),Host.getInstance().getThumbCachePlaceholder());
	}

	@Override
	protected Download downloadImage(String imageUrl, int imgBufferSize) throws Exception {
		// Ignores the caller's size: 15 * 1024 = 15360 bytes, so a Content-Length of 12000 sizes
		// the buffer exactly, where the base default of 10240 would be used instead.
		return super.downloadImage(imageUrl, 15 * 1024);
	}	
}
