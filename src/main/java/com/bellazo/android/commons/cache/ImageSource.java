/*
 * Binds images to ImageViews through a two-level lookup: a synchronized FIFOCache of bitmaps in
 * front of create. Subclasses implement create to return a bitmap at once, or to return null and
 * report later through a FetchCompletedListener. handleImageView builds a fresh cancellation token
 * and listener for each request and stores the listener in the view's tag. Any listener already in
 * the tag is cancelled, so a reused view drops its older fetch. A hit is shown immediately, while
 * a miss shows the placeholder until fetchCompleted posts the result to the main thread.
 */
package com.bellazo.android.commons.cache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bellazo.android.commons.utils.CancellationToken;
import com.bellazo.android.commons.utils.SimpleCancellationToken;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;

// K is the key type
public abstract class ImageSource<K> {
    /**
     * Built on the first getPlaceholder call and reused for every later one.
     */
    private Bitmap placeholder;
    private int level1Hit;
    private int level1Miss;
    /**
     * Stays null when maxImages is zero or less. get, put and clearCache then skip caching, so
     * every lookup goes to create.
     */
    private Map<K, Bitmap> cache;

    public ImageSource(int maxImages) {
        if (maxImages > 0) {
            cache = Collections.synchronizedMap(new FIFOCache<K, Bitmap>(maxImages));
        }
    }

    protected abstract Logger getLogger();

    protected abstract Bitmap createPlaceholder();

    // called on a cache miss; returns the image or null if it is fetched asynchronously
    protected abstract Bitmap create(K key, FetchCompletedListener listener, CancellationToken cancellationToken);

    private FetchCompletedListener createListener(ImageView image, K key, ImageSourceListener<K> sourceListener,
            CancellationToken cancellationToken) {
        // The view's tag holds the listener of its pending fetch, and the cast assumes nothing
        // else is stored in that tag.
        FetchCompletedListener existingListener = (FetchCompletedListener) image.getTag();
        if (existingListener != null) {
            // cancel the fetch previously started for this view
            existingListener.cancel();

            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Switching " + image + " " + existingListener.getKey() + "->" + key);
            }
        }

        FetchCompletedListener newListener = new FetchCompletedListener(image, key, sourceListener, cancellationToken);
        image.setTag(newListener);
        return newListener;
    }

    public Bitmap getPlaceholder() {
        if (placeholder == null) { // on-demand
            placeholder = createPlaceholder();
        }

        return placeholder;
    }

    protected Bitmap get(K key, FetchCompletedListener listener, CancellationToken cancellationToken) {
        Bitmap result;

        if (cache == null) {
            result = null;
        } else {
            result = cache.get(key);
        }

        if (result == null) {
            result = create(key, listener, cancellationToken);
            // Only non-null results are stored here. An asynchronous create returns null, so its
            // bitmap reaches the cache only if the subclass calls put, as MediaStoreThumbCache
            // does in finishFetch.
            if (result != null && cache != null) {
                cache.put(key, result);
            }
        }

        return result;
    }

    protected Bitmap put(K key, Bitmap drawable) {
        return cache == null ? null : cache.put(key, drawable);
    }

    public void clearCache() {
        if (cache != null) {
            cache.clear();
        }
    }

    public void handleImageView(ImageView image, K key) {
        handleImageView(image, key, null);
    }

    /**
     * Set the image for the given ImageView
     * 
     * @param image
     * @param key
     * @param sourceListener
     */
    public void handleImageView(ImageView image, K key, ImageSourceListener<K> sourceListener) {
        // Each call gets its own token, so cancelling a view's old fetch never affects the new
        // one.
        CancellationToken cancellationToken = new SimpleCancellationToken();
        FetchCompletedListener listener = createListener(image, key, sourceListener, cancellationToken);

        Bitmap drawable = get(key, listener, cancellationToken);
        boolean handled = false;
        if (drawable == null) {
            // asynchronous load
            ++level1Miss;
            drawable = getPlaceholder();

        } else {
            ++level1Hit;

            // completed synchronously
            image.setTag(null);
            if (sourceListener != null) {
                handled = sourceListener.onFetchCompleted(key, image, drawable);
            }
        }

        // On a miss the placeholder is set directly without calling the listener. On a hit the
        // listener may return true to take over display itself.
        if (!handled) {
            image.setImageBitmap(drawable);
        }
    }

    protected class FetchCompletedListener {
        private K key;
        private ImageView image;
        private CancellationToken cancellationToken;
        private ImageSourceListener<K> listener;

        public FetchCompletedListener(ImageView image, K key, ImageSourceListener<K> sourceListener,
                CancellationToken cancellationToken) {
            this.key = key;
            this.image = image;
            this.cancellationToken = cancellationToken;
            this.listener = sourceListener;
        }

        /**
         * Safe to call from any thread, because the Handler on the main looper makes updateImage,
         * and so every view change, run on the UI thread.
         */
        public void fetchCompleted(final Bitmap drawable) {
            // the image is updated on the main thread
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable r = new Runnable() {
                public void run() {
                    updateImage(drawable);
                }
            };
            handler.post(r);
        }

        private void updateImage(Bitmap drawable) {
            // Cancellation takes priority over a result, so a view already switched to another key
            // is left alone even when a bitmap arrives.
            if (cancellationToken.isCancelled()) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Fetch " + key + " for " + image + " canceled");
                }
                if (listener != null) {
                    listener.onFetchCanceled(key, image);
                }

            } else if (drawable == null) {
                getLogger().error("Fetch " + key + " for " + image + " completed without a drawable");
                if (listener != null) {
                    listener.onFetchFailed(key, image);
                }

            } else {
                boolean handled = false;
                if (listener != null) {
                    handled = listener.onFetchCompleted(key, image, drawable);
                }

                if (!handled) {
                    image.setImageBitmap(drawable);
                }
            }

            // mark as handled
            if (image.getTag() == this) {
                // The tag is cleared only if it still points at this listener. A newer request may
                // have replaced it, and clearing it would lose that request's cancel handle.
                image.setTag(null);
            }
        }

        public void cancel() {
            cancellationToken.cancel();
        }

        public K getKey() {
            return key;
        }
    }

    /**
     * No-op listener to extend when only some callbacks matter. Because onFetchCompleted returns
     * false, the source still sets the bitmap itself.
     */
    public static class DefaultImageSourceListener<K> implements ImageSourceListener<K> {
        public boolean onFetchCompleted(K key, ImageView image, Bitmap drawable) {
            return false;
        }

        public void onFetchFailed(K key, ImageView image) {
        }

        public void onFetchCanceled(K key, ImageView image) {
        }
    }

    /**
     * Callbacks from a completed fetch run on the main thread via updateImage. For a cache hit,
     * onFetchCompleted runs inside handleImageView on the caller's thread.
     */
    public interface ImageSourceListener<K> {
        /**
         * @param key
         * @param image
         * @param drawable
         * @return true if handled
         */
        boolean onFetchCompleted(K key, ImageView image, Bitmap drawable);

        void onFetchFailed(K key, ImageView image);

        void onFetchCanceled(K key, ImageView image);
    }
}
