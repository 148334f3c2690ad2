/*
 * Thumbnail cache for MediaItem keys that always loads asynchronously. create queues a
 * FetchImageTask on an AsyncTaskExecutor and returns null, so ImageSource shows the placeholder.
 * The task reads a thumb from the item at size THUMB_RES. finishFetch then reports the result to
 * the listener and stores the bitmap in the memory cache of up to 25 entries, but only when the
 * fetch was not cancelled. Freeing memory empties that cache, and there is no disk state to free.
 */
package com.bellazo.android.commons.cache;

import android.graphics.Bitmap;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.media.MediaItem;
import com.bellazo.android.commons.thread.AsyncTaskExecutor;
import com.bellazo.android.commons.utils.CancellationToken;
import com.bellazo.android.commons.utils.Image;

import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaStoreThumbCache extends ImageSource<MediaItem> implements ManageableCache {
    private static final int MEMORY_CACHE_SIZE = 25;
    private static final int THUMB_RES = 100;
    private static final Logger logger = LoggerFactory.getLogger(MediaStoreThumbCache.class);
    /**
     * Handed out through getLock; this class never acquires it itself.
     */
    private Lock cacheLock;
    private Executor executor;

    public MediaStoreThumbCache() {
        super(MEMORY_CACHE_SIZE);
        cacheLock = new ReentrantLock();
        executor = new AsyncTaskExecutor();
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected Bitmap createPlaceholder() {
        return Image.decodeResource(Host.getInstance().getAppContext().getResources(), Host.getInstance().getThumbCachePlaceholder());
    }

    @Override
    protected Bitmap create(MediaItem key, FetchCompletedListener listener, CancellationToken cancellationToken) {
        newFetchImageTask(key, listener, cancellationToken);
        // Returning null tells ImageSource.get that the result comes later, so nothing is cached
        // yet and the placeholder is shown.
        return null;
    }

    protected void fetchImage(MediaItem key, FetchCompletedListener listener, CancellationToken cancellationToken) {
        // avoid fetching thumbs for an already canceled fetch
        if (cancellationToken.isCancelled()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Cancelled " + key.getContentUri().toString() + " thumb fetch");
            }
            // still notify the listener so it can clean up
            listener.fetchCompleted(null);

        } else {
            // Cancellation is checked above only before this read starts. A cancel that happens
            // during the read is caught in finishFetch.
            Bitmap drawable = key.getThumb(Host.getInstance().getAppContext(), THUMB_RES);
            finishFetch(key, listener, cancellationToken, drawable);
        }
    }

    protected void finishFetch(MediaItem key, FetchCompletedListener listener, CancellationToken cancellationToken, Bitmap bitmap) {
        // A null bitmap is logged as an error only when the fetch was not cancelled. Either way
        // the listener receives null, and updateImage reports it as cancelled or failed.
        if (bitmap == null) {
            if (!cancellationToken.isCancelled()) {
                // this is not normal so print an error
                logger.error("Unable to retrieve " + key);
            }

            listener.fetchCompleted(null);

        } else if (cancellationToken.isCancelled()) {
            listener.fetchCompleted(null);
            // The cancelled bitmap is never cached, and the listener receives null instead of it,
            // so it is recycled right away.
            bitmap.recycle();

            // force collection so that our in-memory bitmap is removed and doesn't stick
            // around with no one to actually use it
            System.gc();

        } else {
            // The listener posts the bitmap to the main thread before put runs, so a lookup in
            // between can still miss in the cache.
            listener.fetchCompleted(bitmap);
            put(key, bitmap);
        }
    }

    protected void newFetchImageTask(MediaItem key, FetchCompletedListener listener, CancellationToken cancellationToken) {
        FetchImageTask imageFetchTask = new FetchImageTask(key, listener, cancellationToken);
        executor.execute(imageFetchTask);
    }

    @Override
    public void freeMemoryResources() {
        clearCache();
    }

    @Override
    public void freeDiskResources() {
        // nothing to do
    }

    @Override
    public Lock getLock() {
        return cacheLock;
    }

    /**
     * Carries one request's key, listener and token to the executor, which runs fetchImage with
     * them.
     */
    final class FetchImageTask implements Runnable {
        private MediaItem key;
        private FetchCompletedListener listener;
        private CancellationToken cancellationToken;

        public FetchImageTask(MediaItem key, FetchCompletedListener listener, CancellationToken cancellationToken) {
            this.key = key;
            this.listener = listener;
            this.cancellationToken = cancellationToken;
        }

        public void run() {
            fetchImage(key, listener, cancellationToken);
        }
    }
}
