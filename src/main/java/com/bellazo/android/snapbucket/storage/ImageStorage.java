/*
 * Writes image bytes and compressed bitmaps to external storage, trying a public pictures
 * directory first and falling back to an app cache directory. Files are named by the current time
 * in milliseconds, and directories are created on demand. Saved files can be handed to the Android
 * media scanner either asynchronously or with a blocking wait that returns the MediaStore Uri. A
 * thumbnails directory under the pictures directory, and the cache directory, get a .nomedia
 * marker. One instance is shared through a weak reference, and a temp-clearing task is allowed to
 * run only when none is already held.
 */
package com.bellazo.android.snapbucket.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.utils.StorageUtils;
import com.bellazo.android.snapbucket.task.DeleteFilesTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageStorage {
	
	private static final Logger logger = LoggerFactory.getLogger(ImageStorage.class);
	
	/**
	 * Callback that receives each scanned path and its MediaStore Uri, whether the Uri is used for
	 * logging or handed back to a waiting thread.
	 */
	private interface OnScanCompletedListener {
		
		/**
		 * Called to notify the client when the media scanner has finished scanning a file.
		 * @param path the path to the file that has been scanned.
		 * @param uri The MediaStore Uri for the item.
		 */
        public void onScanCompleted(String path, Uri uri);
    }

    /**
     * Scans a list of paths one after another over a single connection: the connect callback
     * starts the first scan, each completion forwards to the client and starts the next, and the
     * connection is closed after the last. mConnection must be set before connect() is called, and
     * mMimeTypes, when non-null, must be at least as long as mPaths.
     */
    static class ClientProxy implements MediaScannerConnection.MediaScannerConnectionClient {
    	final String[] mPaths;
        final String[] mMimeTypes;
        final OnScanCompletedListener mClient;
        MediaScannerConnection mConnection;
        int mNextPath;

        ClientProxy(String[] paths, String[] mimeTypes, OnScanCompletedListener client) {
            mPaths = paths;
            mMimeTypes = mimeTypes;
            mClient = client;
        }
        
        public void onMediaScannerConnected() {
            scanNextPath();
        }

        public void onScanCompleted(String path, Uri uri) {
            if (mClient != null) {
                mClient.onScanCompleted(path, uri);
            }
            scanNextPath();
        }
        
        /**
         * With two paths: on connect, path 0 is scanned and mNextPath becomes 1; after its
         * completion, path 1 is scanned and mNextPath becomes 2; after that completion, 2 >= 2, so
         * the connection disconnects.
         */
        void scanNextPath() {
            if (mNextPath >= mPaths.length) {
                mConnection.disconnect();
                return;
            }
            String mime = mMimeTypes != null ? mMimeTypes[mNextPath] : null;
            mConnection.scanFile(mPaths[mNextPath], mime);
            mNextPath++;
        }
    }
    
    /**
     * Stores the scanned Uri and signals the condition that mediaScanAndWait is awaiting; the lock
     * and condition must be the same pair the waiter holds.
     */
    private class WaitOnScanCompletedListener implements OnScanCompletedListener {
    
    	private Uri mediaStoreUri;
    	private Lock lock;
    	private Condition condition;
    	
		public WaitOnScanCompletedListener(Lock lock, Condition condition) {
			super();
			this.lock = lock;
			this.condition = condition;
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			// The Uri is stored before signalling, so the waiting thread reads it once it wakes.
			this.mediaStoreUri = uri;
			this.lock.lock();
			try {
				this.condition.signal();
			} finally {
				this.lock.unlock();
			}
		}

		public Uri getMediaStoreUri() {
			return this.mediaStoreUri;
		}
    	
    }
    
    /**
     * Returns right after connect(); scanning starts only when the connection reports it is
     * connected, and callbacks arrive afterwards.
     */
    public static void scanFile(Context context, String[] paths, String[] mimeTypes, OnScanCompletedListener callback) {
        ClientProxy client = new ClientProxy(paths, mimeTypes, callback);
        MediaScannerConnection connection = new MediaScannerConnection(context, client);
        client.mConnection = connection;
        connection.connect();
    }
	
	/**
	 * Held weakly, so the instance can be collected once nothing else refers to it; getInstance
	 * then builds a fresh one, losing any clearTempTask reference.
	 */
	private static WeakReference<ImageStorage> instanceRef;
	
	private static final String DOT_NO_MEDIA = ".nomedia";
	
	private static final String MIME_TYPE = "image/jpeg";
	public static final String EXTENSION_JPEG = ".jpg";
	public static final String EXTENSION_PNG = ".png";
    
    private Context context;
	
	private DeleteFilesTask clearTempTask;
	
	private OnScanCompletedListener defaultScanCompletedHandler;

	/**
	 * Reuses the live instance if the weak reference still holds one, otherwise creates one from
	 * the host's application context and stores a new weak reference.
	 */
	public static ImageStorage getInstance() {
		ImageStorage existingInstance = null;
		if (instanceRef != null) {
			existingInstance = instanceRef.get();
		}
		if (existingInstance == null) {
			existingInstance = new ImageStorage(Host.getInstance().getAppContext());
			instanceRef = new WeakReference<ImageStorage>(existingInstance);
		}
		return existingInstance;
	}
	
	/**
	 * Only JPEG and PNG map to an extension; any other format gives a name with no extension.
	 */
	public static String generateFilename(Bitmap.CompressFormat format) {
		String extension;
		switch (format) {
		case JPEG:
			extension = EXTENSION_JPEG;
			break;
		case PNG:
			extension = EXTENSION_PNG;
			break;
		default:
			extension = "";
		}
		return generateFilename(extension);
	}
	
	public static String generateFilename(String extension) {
		// The name is the millisecond clock plus the extension, e.g. "<millis>.jpg"; two calls
		// within the same millisecond produce the same name.
		String filename = System.currentTimeMillis() + extension;
		return filename;
	}

	private String externalCachePath;
	private String externalPicsPath;
	private String externalThumbsPath;
	
	private ImageStorage(Context context) {
		this.context = context;
		// Relative to the external storage root, as are the pictures path; the thumbs path is
		// relative to the pictures directory.
		externalCachePath = "/Android/data/" + context.getPackageName() + "/cache";
		externalPicsPath = "Pictures/Snapbucket";
		externalThumbsPath = ".thumbs";
		// Used by the fire-and-forget mediaScan; it only logs the scanned path.
		defaultScanCompletedHandler = new OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri uri) {
				if (logger.isDebugEnabled()) {
					logger.debug("Media scan completed for: " + path);
				}
			}
		};
	}
	
	/**
	 * Starts a delete task on the cache directory only when no task is held; the field is cleared
	 * in onClearTempFinished through onPostExecute. If the cache directory cannot be found, the
	 * field stays null so a later call can try again.
	 */
	public void clearTemp(String startsWith) {
		if (clearTempTask == null) {
			try {
				clearTempTask = new DeleteFilesTask(getExternalCacheDir(), startsWith) {
					@Override
					protected void onPostExecute() {
						super.onPostExecute();
						ImageStorage.this.onClearTempFinished(this);
					}
				};
				clearTempTask.run();
			} catch (FileNotFoundException e) {
				logger.error("Failed to clear temp directory.", e);
			}
		} else {
			logger.info("Skipping clearTemp, task already running");
		}
	}
	
	/**
	 * Get a file reference for saving an image to somewhere on the disk.
	 * This will attempt to put it in the pub directory but if that fails, temp will be used.
	 * 
	 * @param extension
	 * @return a file object
	 * @throws FileNotFoundException
	 */
	public File getSaveLocationSomewhere(String extension) throws FileNotFoundException {

		// The name is generated before a directory is chosen, so the same name is used whichever
		// directory wins.
		String filename = generateFilename(extension);
		File targetDir = null;
		
		// attempt to use pub storage area
		try {
			targetDir = getExternalPicsDir();
		} catch (FileNotFoundException e) {
			logger.warn("Failed to get external pub dir, falling back to temp location.");
		}
		
		// if external pub failed, try temp
		if (targetDir == null) {
			try {
				targetDir = getExternalCacheDir();
			} catch (FileNotFoundException e) {
				logger.warn("Failed to get external cache directory.");
			}
		}
		
		// Reached only when both the pictures directory and the cache directory threw.
		if (targetDir == null) {
			throw new FileNotFoundException("All attempts to find a location to write files failed.");
		}

		File file = new File(targetDir, filename);
		return file;
	}
	
	public Uri saveSomewhere(byte[] bytes) {
		return saveSomewhere(generateFilename(EXTENSION_JPEG), bytes);		
	}
	
	/**
	 * Returns the file Uri from the pictures directory, else from the cache directory, else null;
	 * both failures are only logged, never thrown.
	 */
	public Uri saveSomewhere(String filename, byte[] bytes) {
		Uri finalUri = null;
		// try saving in the pub dir
		try {
			finalUri = saveToExternal(filename, bytes);
		} catch (IOException e) {
			// on failure, try temp
			logger.warn("Failed to save file to external pub. Attempting to save to temp dir: " + filename, e);
		}
		// if pub save didn't work, use temp
		if (finalUri == null) {
			try {
				finalUri = saveToTemp(filename, bytes);
			} catch (IOException e) {
				logger.error("Completely failed to save file: " + filename, e);
			}
			
		}
		return finalUri;
	}

	public Uri saveSomewhere(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		return saveSomewhere(generateFilename(format), bitmap, format, quality);
	}
	
	/**
	 * Same fallback as the byte version; a bitmap that fails to compress also triggers the temp
	 * attempt, because save throws IOException in that case.
	 */
	public Uri saveSomewhere(String filename, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		Uri finalUri = null;

		// try saving in the pub dir
		try {
			finalUri = saveToExternal(filename, bitmap, format, quality);
		} catch (IOException e) {
			// on failure, try temp
			logger.warn("Failed to save file to external pub. Attempting to save to temp dir: " + filename, e);
		}

		// if pub save didn't work, use temp
		if (finalUri == null) {
			try {
				finalUri = saveToTemp(filename, bitmap, format, quality);
			} catch (IOException e) {
				logger.error("Completely failed to save file: " + filename, e);
			}
		}
		
		return finalUri;
	}
	
	/**
	 * Throws FileNotFoundException, which is an IOException, when storage is unavailable or the
	 * directory cannot be created, so saveSomewhere treats this like a write failure.
	 */
	public Uri saveToExternal(String filename, byte[] bytes) throws IOException {
		checkExternalStorage();
		File dir = getExternalPicsDir();
		File newFile = new File(dir, filename);
		return save(newFile, bytes);
	}
	
	public Uri saveToExternal(String filename, Bitmap bitmap, Bitmap.CompressFormat format, int quality) throws IOException {
		checkExternalStorage();
		File dir = getExternalPicsDir();
		File newFile = new File(dir, filename);
		return save(newFile, bitmap, format, quality);
	}
	
	public Uri saveToTemp(byte[] bytes) throws IOException {
		return saveToTemp(generateFilename(EXTENSION_JPEG), bytes);
	}
	
	/**
	 * The cache directory gets a .nomedia marker on each lookup, so files saved here are not meant
	 * to appear in galleries.
	 */
	public Uri saveToTemp(String filename, byte[] bytes) throws IOException {
		File dir = getExternalCacheDir();
		File newFile = new File(dir, filename);
		return save(newFile, bytes);
	}
	
	public Uri saveToTemp(String filename, Bitmap bitmap, Bitmap.CompressFormat format, int quality) throws IOException {
		File dir = getExternalCacheDir();
		File newFile = new File(dir, filename);
		return save(newFile, bitmap, format, quality);
	}
	
	public Uri save(File file, byte[] bytes) throws IOException {
		FileOutputStream fos = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Will try saving to: " + file.getAbsolutePath());
			}
			fos = new FileOutputStream(file);
			fos.write(bytes);
			fos.flush();
			if (logger.isDebugEnabled()) {
				logger.debug("Successfully saved to: " + file.getAbsolutePath());
			}
		} finally {
			IOUtils.closeQuietly(fos);
		}
		return Uri.fromFile(file);		
	}
	
	public Uri save(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) throws IOException {
		FileOutputStream fos = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(
						"Trying to save file: format=" + format + ", quality=" + quality + ", file=" + file.getAbsolutePath());
			}
			fos = new FileOutputStream(file);
			// compress returns false rather than throwing, so the false result is turned into an
			// IOException for callers.
			if (!bitmap.compress(format, quality, fos)) {
				throw new IOException("Failed to compress bitmap: " + file.getAbsolutePath());
			}
			fos.flush();
			if (logger.isDebugEnabled()) {
				logger.debug("Successfully saved to: " + file.getAbsolutePath());
			}
		} finally {
			IOUtils.closeQuietly(fos);
		}
		return Uri.fromFile(file);
	}
	
	/**
	 * Invoke media scanner for a given file.
	 * @param fileUri
	 */
	public void mediaScan(final Uri fileUri) {
		try {
			// Converts through java.net.URI so only file: Uris produce a File; any other scheme
			// throws, and the error is logged here.
			File file = new File(new URI(fileUri.toString()));
			mediaScan(file);
		} catch (Exception e) {
			logger.error("Failed to invoke MediaScanner: fileUri=" + fileUri, e);
		}
	}
	
	/**
	 * Scans a single path as image/jpeg regardless of the file's real extension, and returns
	 * before the scan finishes.
	 */
	public void mediaScan(File file) {
		try {
			scanFile(
					context, 
					new String[] { file.getAbsolutePath() }, 
					new String[] { MIME_TYPE }, 
					defaultScanCompletedHandler);
		} catch (Exception e) {
			logger.error("Failed to invoke MediaScanner: file=" + file, e);
		}
	}
	
	/**
	 * Returns null if the Uri cannot be turned into a File or the wait fails.
	 */
	public Uri mediaScanAndWait(final Uri fileUri) {
		Uri mediaStoreUri = null;
		try {
			File file = new File(new URI(fileUri.toString()));
			mediaStoreUri = mediaScanAndWait(file);
		} catch (Exception e) {
			logger.error("Failed to invoke MediaScanner: fileUri=" + fileUri, e);
		}
		return mediaStoreUri;
		
	}
	
	public Uri mediaScanAndWait(File file) {
		
		Uri mediaStoreUri = null;
		
		// The lock is taken before the scan starts, so the listener's lock() blocks until await()
		// releases it and the signal cannot be sent before the waiter is waiting.
		Lock waitLock = new ReentrantLock();
		Condition scanWaitCondition = waitLock.newCondition();
		waitLock.lock();
		try {
			WaitOnScanCompletedListener listener = new WaitOnScanCompletedListener(waitLock, scanWaitCondition);
			scanFile(
					context, 
					new String[] { file.getAbsolutePath() }, 
					new String[] { MIME_TYPE }, 
					listener
					);
			if (logger.isDebugEnabled()) {
				logger.debug("Waiting for media scan to complete...");
			}
			// Waits without a timeout; the calling thread stays blocked until the scan callback
			// arrives.
			scanWaitCondition.await();
			mediaStoreUri = listener.getMediaStoreUri();
			if (logger.isDebugEnabled()) {
				logger.debug("Scanning finished: mediaStoreUri=" + mediaStoreUri);
			}
		} catch (Exception e) {
			logger.error("Failed to invoke MediaScanner: file=" + file, e);
			// An interrupt or any other failure returns null; finally still releases the lock.
			return mediaStoreUri;
		} finally {
			waitLock.unlock();
		}
		
		return mediaStoreUri;
	}
	
	/**
	 * Returns a file Uri for the thumbnail in the thumbs directory, or null if the directory is
	 * unavailable, the stream cannot be opened, or compression fails.
	 */
	public Uri savePreviewThumb(Bitmap preview, Bitmap.CompressFormat format, int quality) {
		
		Uri previewThumb = null;
		
		// attempt to get dir and stop if not possible
		File cacheDir = ensureThumbsDirExists();
		if (cacheDir != null) {
			
			File thumbFile = new File(cacheDir, generateFilename(format));
			previewThumb = Uri.fromFile(thumbFile);
			
			OutputStream out = null;
			try {
				// The file Uri is opened through the ContentResolver rather than a
				// FileOutputStream; both null paths below reset previewThumb so callers never get
				// a Uri for an unwritten file.
				out = context.getContentResolver().openOutputStream(previewThumb);
				if (!preview.compress(format, quality, out)) {
					logger.error("Failed to compress preview thumbnail: " + previewThumb);
					previewThumb = null;
				}
			} catch (FileNotFoundException e) {
				logger.error("Failed to compress preview thumbnail: " + previewThumb, e);
				previewThumb = null;
			} finally {
				IOUtils.closeQuietly(out);
			}
		}
		return previewThumb;
	}
	
	/**
	 * Delete a preview thumbnail file, skipping app resource URIs.
	 * 
	 * @param previewThumb
	 */
	public void deletePreviewThumb(Uri previewThumb) {
		// Uris starting with "android.resource" point to packaged resources, not files, so they
		// are skipped; null is ignored too.
		if (previewThumb != null && !previewThumb.toString().startsWith("android.resource")) {
			try {
				File file = new File(new URI(previewThumb.toString()));
				// The result of delete() is not checked, so a file that is missing or cannot be
				// removed is passed over silently.
				file.delete();
			} catch (URISyntaxException e) {
				logger.error("Failed to delete preview thumb: " + previewThumb, e);
			}
		}
	}
	
	/**
	 * Creates the pictures and thumbs directories if needed and places a .nomedia marker in the
	 * thumbs directory; returns null if creation failed.
	 */
	private File ensureThumbsDirExists() {
		
		File thumbsDir = null;
		
		try {
	        thumbsDir = getExternalThumbsDir();
	        if (thumbsDir != null) {
	        	ensureNoMediaFile(thumbsDir);
	        }
        } catch (FileNotFoundException e) {
			logger.error("Failed to create thumbs directory.", e);
        }
        
        return thumbsDir;
	}
	
	/**
	 * Clearing the field first allows the next clearTemp call to start a new task, whether this
	 * one succeeded or failed.
	 */
	private void onClearTempFinished(DeleteFilesTask task) {
		clearTempTask = null;
		if (task.isSuccess()) {
			logger.debug(
					"Sucessfully deleted " + 
					task.getDeleteCount() + 
					" file(s) from " + task.getDirectory().getPath());
		} else {
			logger.error(task.getErrorMessage(), task.getException());
		}		
	}

	/**
	 * Creates the directory when it is missing, and throws if storage is unavailable or mkdirs
	 * fails.
	 */
	private File getExternalPicsDir() throws FileNotFoundException {
		checkExternalStorage();
		File extDir = new File(Environment.getExternalStorageDirectory(), externalPicsPath);
		if (!extDir.exists()) {
			if (!extDir.mkdirs()) {
				throw new FileNotFoundException("Failed to create external pub dir: " + extDir.getAbsolutePath());
			}
		}
		return extDir;
	}
	
	private File getExternalThumbsDir() throws FileNotFoundException {
		checkExternalStorage();
		File picsDir = getExternalPicsDir();
		File thumbsDir = new File(picsDir, externalThumbsPath);
		if (!thumbsDir.exists()) {
			boolean created = thumbsDir.mkdirs();
			if (!created) {
				throw new FileNotFoundException("Failed to create external thums dir: " + thumbsDir.getAbsolutePath());
			}
		}
		return thumbsDir;
	}

	/**
	 * The result of mkdirs is ignored and existence is checked again instead, so a directory
	 * created by someone else in the meantime still counts as success.
	 */
	public File getExternalCacheDir() throws FileNotFoundException {
		checkExternalStorage();
		File cacheDir = new File(Environment.getExternalStorageDirectory(), externalCachePath);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		if (!cacheDir.exists()) {
			throw new FileNotFoundException("Failed to create external cache dir: " + cacheDir.getAbsolutePath());
		}
		ensureNoMediaFile(cacheDir);
		return cacheDir;
	}
	
	private void checkExternalStorage() throws FileNotFoundException {
		if (!StorageUtils.isExternalAvailable()) {
			throw new FileNotFoundException("External storage is not available.");
		}
	}

	/**
	 * Attempt to make sure there is a .nomedia file in the specified directory.
	 * 
	 * @param dir
	 * @return
	 */
	private boolean ensureNoMediaFile(File dir) {
		// Returns true when the marker already exists or was just created; failures are only
		// logged, and every caller shown ignores the result.
		boolean success = false;
		File gallNocacheMarker = new File(dir, DOT_NO_MEDIA);
		if (!gallNocacheMarker.exists()) {
			try {
				if (gallNocacheMarker.createNewFile()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Created " + gallNocacheMarker.getPath());
					}
					success = true;
				} else {
					if (logger.isErrorEnabled()) {
						logger.error("Unable to create .nomedia file: " + gallNocacheMarker.getPath());
					}
				}
			} catch (IOException e) {
				if (logger.isErrorEnabled()) {
					logger.error("Unable to create .nomedia file: " + e.getMessage(), e);
				}
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(DOT_NO_MEDIA + " found: " + dir.getAbsolutePath());
			}
			success = true;
		}
		return success;
	}
	
	/**
	 * Written to a Parcel as its name, with null written as a null string; readParcel reverses
	 * this, and valueOf throws IllegalArgumentException for a name that matches no constant.
	 */
	public enum StorageType {
		TEMP,
		SOMEWHERE;
		
		public static void writeParcel(StorageType value, Parcel p) {
			String enumValue = null;
			if (value != null) {
				enumValue = value.name();
			}
			p.writeString(enumValue);
		}
		
		public static StorageType readParcel(Parcel p) {
			String enumName = p.readString();
			return enumName == null ? null : StorageType.valueOf(enumName);
		}
	}
}
