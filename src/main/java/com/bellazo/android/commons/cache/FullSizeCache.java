/*
 * Image cache for full-size pictures built on PbWebImageCache. It hands each network fetch to its
 * own AsyncTaskExecutor instead of running it in the calling method, and it makes every download
 * use a 10240-byte buffer.
 */
package com.bellazo.android.commons.cache;

import android.graphics.Bitmap;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.thread.AsyncTaskExecutor;
import com.bellazo.android.commons.utils.CancellationToken;
import com.bellazo.android.commons.utils.Image;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FullSizeCache extends PbWebImageCache {
    private static final Logger logger = LoggerFactory.getLogger(FullSizeCache.class);
    /**
     * One executor per cache instance, created in the constructor, receives every getFromNetwork
     * request.
     */
    private AsyncTaskExecutor downloadExecutor;

    public FullSizeCache(String label, File rootDir, int maxMemSize, int maxDiskSize) {
        super(label, rootDir, maxMemSize, maxDiskSize);
        downloadExecutor = new AsyncTaskExecutor();
    }

    @Override
    protected Bitmap createPlaceholder() {
        return Image.decodeResource(Host.getInstance().getAppContext().getResources(), Host.getInstance().getFullCachePlaceholder());
    }

    @Override
    protected void getFromNetwork(final String url, final FetchCompletedListener listener, final CancellationToken cancellationToken, final File cacheFile, final int maxRetries) {
        Runnable getTask = new Runnable() {
            @Override
            public void run() {
                // The qualified super call runs the parent's download logic. A plain call would
                // resolve to this override and queue the same task again without end.
                FullSizeCache.super.getFromNetwork(url, listener, cancellationToken, cacheFile, maxRetries);
            }
        };

        downloadExecutor.execute(getTask);
    }

    @Override
    protected Download downloadImage(String url, int defaultBufferSize) throws Exception {
        // The default buffer size from the caller is ignored, and 10240 is always passed.
        return super.downloadImage(url, 10240);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }
}
