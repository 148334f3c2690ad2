package com.bellazo.android.commons.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.bellazo.android.commons.utils.CancellationToken;
import com.bellazo.android.commons.utils.Image;
import com.bellazo.android.commons.utils.PbByteArrayOutputStream;
import com.bellazo.android.commons.utils.Utilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class provides a specialized image cache that stores raw bytes in the
 * device's file system
 */
public abstract class PbWebImageCache extends ImageSource<String> implements ManageableCache {

	/**
	 * The maximum number of retries for downloading an image file. 
	 */
	protected static final int MAX_DL_RETRIES = 2;

	public static int FORCE_NONE = 0;
	private LinkedHashSet<String> cachedImageLocations;
	private String name;
	private File cacheRoot;
	private int maxDiskSize;
	private Rect maxImageDimensions;
	
	private AtomicInteger level2Hit = new AtomicInteger();
	private AtomicInteger level2Miss = new AtomicInteger();
	
	private Lock cachedImageLocationsLock = new ReentrantLock();

	/**
	 * Constructs a new cache object with the specified parameters
	 * 
	 * @param name 
	 * 				A name that will uniquely identify this cache 
	 * @param cacheRoot 
	 * 				A <b>folder</b> under which cache files should be stored
	 * @param maxMemSize 
	 * 				The maximum number of images that can be held in memory
	 * @param maxDiskSize 
	 * 				The maximum number of images that can be stored on disk  
	 */
	public PbWebImageCache(String name, File cacheRoot, int maxMemSize, int maxDiskSize) {
		super(maxMemSize);
		this.name = name;
		this.cacheRoot = cacheRoot;
		this.maxDiskSize = maxDiskSize;
	}
	
	/* (non-Javadoc)
	 * @see com.bellazo.android.commons.cache.ImageSource#create(java.lang.Object, com.bellazo.android.commons.cache.ImageSource.FetchCompletedListener, com.bellazo.android.commons.utils.CancellationToken)
	 */
	@Override
	protected Bitmap create(String url, FetchCompletedListener listener, CancellationToken cancellationToken) {
		File cacheFile = null;
		try {
			// If the cache path cannot be built, cacheFile stays null and the fetch skips the disk
			// entirely: no disk read, no disk write, network only.
			cacheFile = buildCachedImagePath(url);
		} catch (Throwable t) {
			getLogger().error("Exception loading image", t);
		}
		
		// The image reaches the caller only through the listener; create itself always returns
		// null.
		newFetchImageTask(url, listener, cancellationToken, cacheFile);
		return null;
	}

	/**
	 * Creates a new FetchImageTask and queues it up for execution
	 * 
	 * @param url
	 * @param listener
	 * @param cancellationToken
	 * @param cacheFile
	 */
	protected void newFetchImageTask(String url, FetchCompletedListener listener, CancellationToken cancellationToken, File cacheFile) {
		FetchImageTask task = new FetchImageTask(url, listener, cancellationToken, cacheFile);
		ThrottledAsyncTask.execute(task);
	}
	
	
	/**
	 * Calculates the proper cache path for a given URL relative to the specified path 
	 * 
	 * @param cacheRoot			The root path under which the cache resides
	 * @param url				The url whose cache file path is desired
	 * @return					The cache path
	 */
	public static File buildCachedImagePath(File cacheRoot, String url) {
		// One URL always maps to the same file name under cacheRoot, taken from
		// Utilities.calculateMd5(url), so a lookup needs no index.
		File cacheFile = new File(cacheRoot, Utilities.calculateMd5(url));
		return cacheFile;
	}
	

	/**
	 * Examines the cache folder on disk, records the files found there and
	 * starts a trimmer task if the cache exceeds the max size limit.
	 * 
	 */
	@SuppressWarnings("boxing")
	private void initDiskCache() {
		long start = System.currentTimeMillis();
		cachedImageLocations = new LinkedHashSet<String>(maxDiskSize);
		
		int size = 0;
		// listFiles returns null when cacheRoot is not a readable directory; the disk cache then
		// starts empty.
		File[] files = cacheRoot.listFiles();
		if (files == null) {
			size = 0;
		} else {

			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					// Directories are skipped. listFiles gives no ordering, so files found at
					// startup enter the LRU order arbitrarily.
					cachedImageLocations.add(files[i].getAbsolutePath());
				}
			}
			size = cachedImageLocations.size();
		}
		
		if (getLogger().isInfoEnabled()) {
			getLogger().info(name + " disk cache contains " + size + " files, limit is " + maxDiskSize);
		}
		
		if (size > maxDiskSize) {
			// Callers reach this with cachedImageLocationsLock held. The trim therefore runs on
			// another thread and only proceeds after the caller unlocks.
			ThrottledAsyncTask.getExecutor().execute(new TrimCacheTask());
		}
		
		// Log how long it took to scan the cache directory
		long deltaT = System.currentTimeMillis() - start;
		if (getLogger().isInfoEnabled()) {
			getLogger().info(name + " disk cache initialized in " + deltaT + "ms");
		}
	}



	/**
	 * First attempts to fetch the requested image from the disk cache.  If the
	 * image is not found on disk, it is requested from the network/internet. 
	 * 
	 * @param url					The url of the image requested
	 * @param listener				Listener to be notified of load completions
	 * @param cacheFile				The path of the cached file for this image
	 * @param maxRetries			The maximum number of download attempts  
	 */
	protected void fetchImage(String url, FetchCompletedListener listener, CancellationToken cancellationToken, File cacheFile, int maxRetries) {
		// Cancellation is checked before any disk or network work. Every path through this method
		// ends in exactly one listener call, here with null.
		if (cancellationToken.isCancelled()) {
			listener.fetchCompleted(null);
			return;
		}
		
		Bitmap bitmap = null;
		
		// Hit and miss counters move only when a cache path exists.
		if (cacheFile != null) {
			bitmap = getFromDisk(cacheFile);
			if (bitmap == null) {
				level2Miss.incrementAndGet();
			} else {
				level2Hit.incrementAndGet();
			}
		}

		if (bitmap == null) {
			getFromNetwork(url, listener, cancellationToken, cacheFile, maxRetries);
		} else {
			finishFetch(url, listener, cancellationToken, bitmap);
		}
	}

	/**
	 * Requests the image from the network. Once complete, the resulting image is
	 * used as needed, stored on disk and in memory, and returned to the caller
	 * 
	 * @param url					The url of the image requested
	 * @param listener				Listener to be notified of load completions
	 * @param cacheFile				The path of the cached file for this image
	 * @param maxRetries			The maximum number of download attempts  
	 */
	protected void getFromNetwork(String url, FetchCompletedListener listener, CancellationToken cancellationToken, File cacheFile, int maxRetries) {
		Object[] downloadResults  = retrieveImage(url, maxRetries, cancellationToken);

		// Layout set by retrieveImage: [0] Bitmap or null, [1] buffer or null, [2] boxed count of
		// valid bytes.
		Bitmap bitmap = (Bitmap) downloadResults[0];
		byte[] imageData = (byte[]) downloadResults[1];
		int imageDataLength = (Integer) downloadResults[2];
		
		// The listener is notified before the disk write, so the caller does not wait on file I/O.
		// The bytes are still stored even if the request was cancelled meanwhile.
		finishFetch(url, listener, cancellationToken, bitmap);
		
		if (cacheFile != null && imageData != null) {
			storeToDisk(url, imageData, imageDataLength, cacheFile);
		}
	}
	
	/**
	 * Processes the received bitmap image and cleans up as necessary
	 * 
	 * @param url
	 * @param listener
	 * @param cancellationToken
	 * @param bitmap
	 */
	protected void finishFetch(String url, FetchCompletedListener listener, CancellationToken cancellationToken, Bitmap bitmap) {
		if (bitmap == null) {
			if (!cancellationToken.isCancelled()) {
				getLogger().error("Unable to retrieve " + url);
			}
			// The listener receives null for failure and for cancellation alike.
			listener.fetchCompleted(null);
		} else if (cancellationToken.isCancelled()) {
			// Canceled but got image anyway
			listener.fetchCompleted(null);
			// The listener was given null, so it never sees this recycled bitmap; it is also kept
			// out of the memory cache.
			bitmap.recycle();
		} else {
			listener.fetchCompleted(bitmap);
			// Only uncancelled, successfully decoded bitmaps enter the memory cache.
			put(url, bitmap);
		}
	}
	
	/**
	 * Retrieves the specified image from disk.  
	 * 
	 * @param cacheFile	The file we want to load
	 * @return The requested image or null if we couldn't load it 
	 */
	private Bitmap getFromDisk(File cacheFile) {
		Bitmap result = null;
		String cachePath = cacheFile.getAbsolutePath();
		try {
			byte[] imageData = null;
			
			// The lock covers the read and the LRU update, so a trim or store cannot delete or
			// overwrite the file mid-read. Decoding happens after unlock to keep the lock short.
			cachedImageLocationsLock.lock();
			try {
				if (cacheFile.exists()) {
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(cacheFile);
						imageData = new byte[(int)cacheFile.length()];
						int bytesRetrieved = 0;
						while (bytesRetrieved < imageData.length) {
							bytesRetrieved += fis.read(imageData, bytesRetrieved, imageData.length - bytesRetrieved);
						}
					} 
					catch (Exception e) {
						getLogger().error("Unable to load bitmap from cache " + cachePath);
						imageData = null;
					}
					catch (OutOfMemoryError e) {
						// ignore
					}
					finally {
						IOUtils.closeQuietly(fis);
					}
					
					// Any file that exists counts as used and moves to most recent, even if the
					// read failed.
					addToCachedList(cachePath);
				}
			} finally {
				cachedImageLocationsLock.unlock();
			}
			
			if (imageData != null) {
				try {
					result = getBitmap(cachePath, new ByteArrayInputStream(imageData), imageData.length);
				} 
				catch (BitmapTooLargeException e) {
					getLogger().error("BitmapTooLarge while loading image from cache " + cachePath);
				}
				catch (OutOfMemoryError e) {
					getLogger().error("Out of memory loading image from cache " + cachePath);
					Image.BITMAP_TRACKER.list();
				}
			}
		} catch (Throwable t) {
			getLogger().error("Exception loading image from cache " + cachePath, t);
		}
		return result;
	}
	
	/**
	 * Caller must hold cachedImageLocationsLock. The list is built lazily, including after
	 * freeMemoryResources has nulled it.
	 */
	private void addToCachedList(String cachePath) {
		if (cachedImageLocations == null) {
			initDiskCache();
		}

		// NOTE: LinkedHashSet is NOT synchronized.  We must synchronize externally.
		cachedImageLocations.remove(cachePath);
		cachedImageLocations.add(cachePath);
		// This evicts at most one file per call. A larger overflow from the startup scan is left
		// to TrimCacheTask. With maxDiskSize 0, the path just added is itself evicted and deleted.
		if (cachedImageLocations.size() > maxDiskSize) {
			String removeCacheLocation = cachedImageLocations.iterator().next();
			File removeCache = new File(removeCacheLocation);
			removeCache.delete();
			cachedImageLocations.remove(removeCacheLocation);
		}
	}
	
	/**
	 * Attempts to download the image at "imageUrl".  Returns an array containing
	 * the downloaded Bitmap, the bytes of the downloaded image, and the number of
	 * bytes downloaded; the Bitmap and bytes are null if the download failed. 
	 * @param imageUrl
	 * @return
	 */
	protected Object[] retrieveImage(String imageUrl, int maxRetries, CancellationToken cancellationToken) {
		
		Bitmap downloadedImage = null;
		byte[] download = null;
		int downloadSize = 0;


		int downloadTries = 0;
		
		//Try again if the download failed
		while (downloadedImage == null && downloadTries < maxRetries && !cancellationToken.isCancelled()) {
			downloadTries++;
			
			try {
			
				//Download the image if we can
				Download downloadResult = downloadImage(imageUrl, 0);
				if (downloadResult != null) {
					
					// Some errors are not recoverable by retrying.  404 is one of those. ("Not found" means "Not found")
					if (downloadResult.getResponseCode() == 404) {
						getLogger().error("404 on image, not retrying: url=" + imageUrl);
						//Get out immediately. No retry
						break;
					}
					
					download = downloadResult.getData();
					downloadSize = downloadResult.getDataLength();
				}

				//If we were able to download the image, attempt to decode it
				if (download != null && downloadSize != 0) {
					
					//Try to decode the image (including dimension limit checks)
					try {
						downloadedImage = getBitmap(imageUrl, new ByteArrayInputStream(download, 0, downloadSize), downloadSize);

						//Reset download if decoding failed.
						if (downloadedImage == null) {
							// Clearing the bytes keeps an undecodable body from being written to
							// disk if this turns out to be the last attempt.
							download = null;
							getLogger().error("Invalid image downloaded from " + imageUrl + ".  Attemping retry number: " + downloadTries);
						} else if (downloadTries > 1) {
							getLogger().info("Successfully downloaded " + downloadSize + " bytes from " + imageUrl + " on attempt " + downloadTries);
						}
						
					} 
					
					//Pre-emptive size check based on decoded dimensions
					catch (BitmapTooLargeException e) {		
						getLogger().error("Downloaded image is too large: " + e.getMessage());
						downloadedImage = null; //don't try
						break; //don't try
					}
					catch (OutOfMemoryError e) {
						getLogger().error("Out of memory while decoding " + downloadSize + " bytes from "+imageUrl+".");
						Image.BITMAP_TRACKER.list();
						downloadedImage = null; //don't try
						break; //don't try
					}
										
				} else {
					getLogger().error("Unable to download " + imageUrl + " on attempt " + downloadTries + ", no data received.");
				}

			} catch (Throwable t) {
				// Any other failure, such as a bad URI or a network error, uses up one attempt and
				// the loop continues.
				getLogger().error("Exception downloading image " + imageUrl, t);
			}
		}  //end of loop
		
		//Return image data to caller for further processing/saving
		return new Object[]{downloadedImage, download, downloadSize};
	}

	/**
	 * Stores the given image data on disk and updates the cached image location list
	 * 
	 * @param url				The url of the image
	 * @param imageData			The bytes of the image
	 * @param imageDataLength	The length of the byte buffer that holds the image
	 * @param cacheFile			The file to save the image data into 
	 */
	private void storeToDisk(String url, byte[] imageData, int imageDataLength, File cacheFile) {
		String cachePath = cacheFile.getAbsolutePath();

		// Holding the lock while writing keeps getFromDisk from reading a partly written file.
		cachedImageLocationsLock.lock();

		try {
			FileOutputStream fos = null;

			try {
				fos = new FileOutputStream(cacheFile);
				// Only the first imageDataLength bytes are written; the rest of the buffer is
				// unused capacity.
				fos.write(imageData, 0, imageDataLength);
				fos.flush();
			} catch (Exception e) {
				getLogger().error("Error storing " + url + " in cache file " + cachePath, e);
			} finally {
				try {
					fos.close();
				} catch (Exception ignore) {
					// ignore
				}
			}
			
			addToCachedList(cachePath);
		} finally {
			cachedImageLocationsLock.unlock();
		}		
	}

	/**
	 * Decodes the data from <em>imageData</em> (<em>dataLength</em> bytes long)
	 * and transforms the data into a Bitmap
	 * 
	 * @param imageData		The image data to convert to a Bitmap
	 * @param dataLength	Number of valid bytes in <em>imageData</em> to use
	 * @return	A Bitmap made from the passed in data
	 * @throws BitmapTooLargeException
	 */
	protected Bitmap getBitmap(String source, InputStream imageData, int dataLength) throws BitmapTooLargeException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		// inScaled false keeps the decoded pixel size independent of screen density.
		Image.setOptionBoolean(options, "inScaled", false);
		Image.setOptionBoolean(options, "inPurgeable", true);
		Image.setOptionBoolean(options, "inInputShareable", true);

		Bitmap image = Image.decodeStream(source, imageData, null, options);
		if (getLogger().isDebugEnabled()) {
			getLogger().debug("Decoded " + options.outWidth + "x" + options.outHeight + " image from " + options.outMimeType + " file of " + dataLength + " bytes");
		}
		// A null maxImageDimensions means no limit. The check runs after a full decode, so an
		// oversized image is decoded and then recycled.
		if (maxImageDimensions != null) {
			if (options.outWidth > maxImageDimensions.width() || options.outHeight > maxImageDimensions.height()) {
				image.recycle();
				System.gc();
				throw new BitmapTooLargeException(options.outWidth+"x"+options.outHeight+" image exceeds "+maxImageDimensions.width()+"x"+maxImageDimensions.height()+" limit");
			}
		}
		return image;
	}

	/**
	 * Downloads and returns the response data for the specified resource at
	 * "imageUrl"
	 * 
	 * @param imageUrl
	 *            The publicly accessible URL of the resource
	 * @param imgBufferSize
	 *            The default buffer size to try and use
	 * @return A Download holding the response code and the downloaded data
	 * @throws Exception
	 */
	protected Download downloadImage(String imageUrl, int imgBufferSize) throws Exception {

		if (getLogger().isDebugEnabled()) {
			getLogger().debug("Downloading "+imageUrl);
		}
		
		byte[] imageBitmap;
		BufferedInputStream in = null;
		HttpClient client = new DefaultHttpClient();
		
		if (imgBufferSize == 0) {
	    	// 0 selects the default of 10 * 1024 = 10240 bytes.
	    	imgBufferSize = 10 * 1024;
		}
		
		int dataLength = 0;
		
		int responseCode = 0;
		
		try {
			
			HttpGet httpGet = null;
			
			httpGet = new HttpGet();
			
			httpGet.setURI(new URI(imageUrl));

			HttpResponse response = client.execute(httpGet);
			
			// The body is read whatever the status; callers decide by the response code.
			responseCode = response.getStatusLine().getStatusCode();

			//buffer the network input
			in = new BufferedInputStream(response.getEntity().getContent(), 4096);

	    	int contentLength = imgBufferSize;
	    	
	    	//Use the content length if the server sent one no larger than the default size;
	    	//the buffer grows with the data actually received
	    	Header contentLengthHeader = response.getLastHeader("Content-Length");
			if (contentLengthHeader != null) {
				// NumberUtils.toInt gives 0 for an unparsable header, which leaves a 0-byte
				// initial buffer.
				contentLength = NumberUtils.toInt(contentLengthHeader.getValue());
			}
	    	
	    	//fall back to the default size on a negative or larger length
	    	if (contentLength < 0 || contentLength > imgBufferSize) {
	    		contentLength = imgBufferSize;
	    	}
	    	
	    	PbByteArrayOutputStream out = new PbByteArrayOutputStream(contentLength);

	        //Read into the the byte array until EOF
	        int n;
	        byte[] b = new byte[4096];

	        while( (n = in.read( b )) != -1){
	            out.write(b,0,n);
	            dataLength += n;
	        }
	        
	        out.flush();
	        out.close();
	        
	        // If anything above throws, no Download is returned; the exception propagates to
	        // retrieveImage.
	        imageBitmap = out.getBuffer();

		} finally {
			
        	IOUtils.closeQuietly(in);
			client.getConnectionManager().shutdown();
		}
        
        return new Download(responseCode, imageBitmap, dataLength);
	}

	@Override
	public void clearCache() {
		// Disk first: freeDiskResources deletes the listed files but keeps their entries.
		// freeMemoryResources then drops the stale list so the next use rescans the directory.
		freeDiskResources();
		freeMemoryResources();
	}
	
	@Override
	public void freeMemoryResources() {
		// Free the LinkedHashSet so it can be garbage collected
		cachedImageLocationsLock.lock();
		// The next disk access rebuilds the list from a directory scan.
		cachedImageLocations = null;
		System.gc();
		cachedImageLocationsLock.unlock();
		// This calls ImageSource's clearCache, not this class's override, so disk files are left
		// untouched.
		super.clearCache();
	}
	
	@Override
	public void freeDiskResources() {
        cachedImageLocationsLock.lock();
        try {
			// Scanning first makes sure files left from earlier runs are deleted too.
			if (cachedImageLocations == null) {
				initDiskCache();
			}
			for (String removeCachedLocation : cachedImageLocations) {
				File removeCache = new File(removeCachedLocation);
				removeCache.delete();
			}
        } finally {
        	cachedImageLocationsLock.unlock();
        }
	}

	@Override
	public Lock getLock() {
		// Whoever holds this lock blocks all disk reads, writes and trimming in this cache.
		return cachedImageLocationsLock;
	}

	/**
	 * @return the maxImageDimensions
	 */
	public Rect getMaxImageDimensions() {
		return maxImageDimensions;
	}

	/**
	 * @param maxImageDimensions the maxImageDimensions to set
	 */
	public void setMaxImageDimensions(Rect maxImageDimensions) {
		this.maxImageDimensions = maxImageDimensions;
	}
	
	public File buildCachedImagePath(String url) {
		return buildCachedImagePath(cacheRoot, url);
	}
	
	/**
	 * A simple container to reduce the parameter count of the
	 * {@link PbWebImageCache#downloadImage(String, int)} method.
	 * 
	 *
	 */
	protected class Download {
		private int responseCode;
		private byte[] data;
		private int dataLength;
		
		/**
		 * Constructs a new Download data object
		 * 
		 * @param responseCode	The HTTP response code for the get request
		 * @param data			The response data buffer; only the first <code>dataLength</code> bytes are valid
		 * @param dataLength	The number of valid bytes in <code>data</code>.  If zero, then an error may have occurred. Check the response code
		 */
		public Download(int responseCode, byte[] data, int dataLength) {
			this.responseCode = responseCode;
			this.data = data;
			this.dataLength = dataLength;
		}

		/**
		 * @return the responseCode
		 */
		public int getResponseCode() {
			return responseCode;
		}

		/**
		 * @return the data
		 */
		public byte[] getData() {
			return data;
		}

		/**
		 * @return the dataLength
		 */
		public int getDataLength() {
			return dataLength;
		}		
	}
	


	//------–-––––––––-------------------–-------------------–-––––––––-------
	//---
	//--- Embedded Classes
	//---
	//------–-––––––––-------------------–-------------------–-––––––––-------
	
	/**
	 * A background task that fetches an image from the disk cache or,
	 * failing that, from the network.
	 * 
	 */
	/*package*/ 
	final class FetchImageTask implements Runnable {

		private String url;
		private FetchCompletedListener listener;
		private File cacheFile;
		private CancellationToken cancellationToken;
		
		/**
		 * Constructs a new background image fetching task
		 * 
		 * @param url				The URL of the requested image
		 * @param listener			Listener to be notified when the task completes
		 * @param cancellationToken	Indicates if this task should still execute the fetch operation
		 * @param cacheFile			The file in the disk cache where this image could/would/should be stored
		 */
		public FetchImageTask(String url, FetchCompletedListener listener, CancellationToken cancellationToken, File cacheFile) {
			this.url = url;
			this.listener = listener;
			this.cacheFile = cacheFile;
			this.cancellationToken = cancellationToken;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			// MAX_DL_RETRIES is the total number of download attempts.
			fetchImage(url, listener, cancellationToken, cacheFile, MAX_DL_RETRIES);
		}
	}

	/**
	 * Deletes least recently used files until the count is within maxDiskSize. The lock is taken
	 * per file so fetches can interleave with a long trim.
	 */
	private class TrimCacheTask implements Runnable {
	
		@Override
		@SuppressWarnings("boxing")
		public void run() {
			int logCounter = 0;
			// NOTE: LinkedHashSet iterates in insertion order by default.
			// In our case, insertion order = LRU
			boolean removed = true;
			
			while (removed) {
				cachedImageLocationsLock.lock();
				try {
					// freeMemoryResources may null the list mid-trim; trimming then stops.
					if (cachedImageLocations == null)
					{
						removed = false;
					}
					else if (cachedImageLocations.size() > maxDiskSize) {
						String removeCachedLocation = cachedImageLocations.iterator().next();
						File removeCache = new File(removeCachedLocation);
						removeCache.delete();
						cachedImageLocations.remove(removeCachedLocation);
						logCounter++;
					} else {
						removed = false;
					}
				} finally {
					cachedImageLocationsLock.unlock();
				}
			}
			if (getLogger().isInfoEnabled()) {
				getLogger().info("Removed " + logCounter + " cache files");
			}
		}
	}
}
