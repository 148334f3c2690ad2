/*
 * Image cache for friend icons that keeps every fetching and caching step of PbWebImageCache. It
 * changes only its logger and its placeholder, which is decoded from the resource id that Host
 * gives for friend icons.
 */
package com.bellazo.android.commons.cache;

import android.graphics.Bitmap;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.utils.Image;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FriendIconCache extends PbWebImageCache {
    private static final Logger logger = LoggerFactory.getLogger(FriendIconCache.class);

    public FriendIconCache(String label, File rootDir, int maxMemSize, int maxDiskSize) {
        super(label, rootDir, maxMemSize, maxDiskSize);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected Bitmap createPlaceholder() {
        return Image.decodeResource(Host.getInstance().getAppContext().getResources(), Host.getInstance().getFriendIconCachePlaceholder());
    }
}
