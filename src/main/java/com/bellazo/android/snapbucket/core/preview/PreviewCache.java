/*
 * Keeps a bounded, least-recently-used map from SetId to the Uri of a saved preview JPEG, shared
 * through a weakly held single instance. put either stores a known Uri or writes a Bitmap with
 * CacheEffectTask and records the Uri once the write succeeds. get loads the bitmap for a cached
 * Uri with LoadFromCacheTask and hands it to the caller's listener, dropping the entry if loading
 * fails. Once the map grows past ten entries, the eldest entry is removed and its file deleted.
 * clear empties the map and removes temp files that match the preview name pattern.
 */
package com.bellazo.android.snapbucket.core.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bellazo.android.snapbucket.storage.ImageStorage;
import com.bellazo.android.snapbucket.supplier.SetId;
import com.bellazo.android.snapbucket.task.CacheEffectTask;
import com.bellazo.android.snapbucket.task.DeleteUriTask;
import com.bellazo.android.snapbucket.task.LoadBitmapTask;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of Uri's containing Effect previews
 */
public class PreviewCache {

	private static final String CACHE_FILE_PREFIX = "preview";

	private static final String CACHE_FILE_PATTERN = CACHE_FILE_PREFIX + "*.jpg";

	private static final Logger logger = LoggerFactory
			.getLogger(PreviewCache.class);

	/**
	 * The weak reference lets the instance be collected when nothing holds it. The next call then
	 * builds a new instance with an empty map.
	 */
	public static PreviewCache getInstance() {
		PreviewCache instance = null;
		if (instanceRef != null) {
			instance = instanceRef.get();
		}
		if (instance == null) {
			instance = new PreviewCache(MAX_CACHE_SIZE);
			instanceRef = new WeakReference<PreviewCache>(instance);
		}
		return instance;
	}

	public interface OnPreviewLoadedListener {

		/**
		 * Called when a preview is loaded
		 *
		 * @param setId
		 * @param previewBitmap
		 *            Effect preview as a bitmap, or null on failure
		 */
		void onPreviewLoaded(SetId setId, Bitmap previewBitmap);

	}

	private static final int MAX_CACHE_SIZE = 10;

	private static WeakReference<PreviewCache> instanceRef = null;

	private UriCache cache;

	private int maxCapacity;

	private ImageStorage imageStorage;

	private PreviewCache(int maxCapacity) {
		this.maxCapacity = maxCapacity;
		cache = new UriCache(maxCapacity);
		imageStorage = ImageStorage.getInstance();
	}

	public void clear() {
		cache.clear();
		imageStorage.clearTemp(CACHE_FILE_PATTERN);
	}

	/**
	 * Returns true only when a Uri is cached, and the bitmap then arrives through the listener. On
	 * false, the listener is never called.
	 */
	public boolean get(Context context, SetId setId,
			OnPreviewLoadedListener listener) {
		boolean found;
		// On this access-ordered map, a lookup also marks the entry as most recently used.
		Uri uri = cache.get(setId);
		if (uri == null) {
			found = false;
		} else {
			found = true;
			LoadFromCacheTask task = new LoadFromCacheTask(
					context, uri, setId, listener) {

				@Override
				public void onPostExecute() {
					super.onPostExecute();
					onFileLoaded(this);
				}
			};
			task.run();
		}
		return found;
	}

	public String getFilename(SetId setId) {
		// The name depends only on setId.hashCode(): a hash of 42 gives "preview42.jpg", so ids
		// with equal hash codes share one name.
		return CACHE_FILE_PREFIX + setId.hashCode() + ".jpg";
	}

	public ImageStorage.StorageType getStorageType() {
		return ImageStorage.StorageType.TEMP;
	}

	public void put(final SetId setId, Bitmap bitmap) {
		// The map gains the entry only in onPostExecute, after the file is written. A null result
		// from a failed write leaves nothing cached.
		if (!cache.containsKey(setId)) {
			String filename = getFilename(setId);
			new CacheEffectTask(filename, bitmap, imageStorage) {

				@Override
				protected void onPostExecute(Uri result) {
					if (result != null) {
						PreviewCache.this.cache.put(setId, result);
					}
				}
			}.execute();
		}
	}

	public void put(final SetId setId, Uri uri) {
		// Keeps the existing Uri if the id is already cached.
		if (!cache.containsKey(setId)) {
			cache.put(setId, uri);
		}
	}

	private void deleteUri(Uri uri) {
		if (logger.isInfoEnabled()) {
			logger.info("Deleting " + uri);
		}
		// The outcome of the delete is only logged, in onUriDeleted.
		DeleteUriTask task = new DeleteUriTask(uri) {			
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				onUriDeleted(this);
			}
		};
		task.run();
	}

	private void onFileLoaded(LoadFromCacheTask task) {
		SetId setId = task.getSetId();
		Bitmap preview = task.getBitmap();
		// A null bitmap means loading failed. Removing the entry lets a later get return false, so
		// the preview can be rebuilt. The listener is still called, with null.
		if (preview == null) {
			if (logger.isWarnEnabled()) {
				logger.warn("Failed to load cached effect: " + task.getError());
			}
			// remove from cache so we can trigger a reload
			cache.remove(setId);
		}
		task.getOnPreviewLoadedListener().onPreviewLoaded(setId, preview);
	}

	private void onUriDeleted(DeleteUriTask task) {
		if (task.isSuccess()) {
			if (logger.isInfoEnabled()) {
				logger.info("Successfully deleted " + task.getUri());
			}
		} else {
			logger.error(task.getErrorMessage(), task.getException());
		}
	}

	/**
	 * Carries the SetId and listener with the load, so onFileLoaded can match the result to its
	 * request.
	 */
	private static class LoadFromCacheTask extends LoadBitmapTask {

		private OnPreviewLoadedListener onPreviewLoadedListener;
		private SetId setId;

		public LoadFromCacheTask(Context context, Uri uri, SetId setId,
				OnPreviewLoadedListener onPreviewLoadedListener) {
			super(context, uri);
			this.setId = setId;
			this.onPreviewLoadedListener = onPreviewLoadedListener;
		}

		public OnPreviewLoadedListener getOnPreviewLoadedListener() {
			return onPreviewLoadedListener;
		}

		public SetId getSetId() {
			return setId;
		}
	}

	/**
	 * Inner class, so eviction can read maxCapacity and call deleteUri on the owning cache.
	 */
	private class UriCache extends LinkedHashMap<SetId, Uri> {

		private static final long serialVersionUID = 5387431541773243011L;

		public UriCache(int initialCapacity) {
			// Passing true selects access order, so the eldest entry is the one unused the
			// longest.
			super(initialCapacity, 1.0f, true);
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<SetId, Uri> eldest) {
			boolean remove = false;
			// Called after each insertion. With a limit of 10, adding an 11th entry evicts the
			// eldest and deletes its file.
			if (size() > maxCapacity) {
				remove = true;
				deleteUri(eldest.getValue());
			}
			return remove;
		}

	}
}
