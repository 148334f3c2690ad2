/*
 * Describes one media store entry, image or video, by content Uri, id, date added, name, size,
 * optional file path and orientation, and makes thumbnails for it. A static initializer picks a
 * video thumbnail method once, by reflection: ThumbnailUtils.createVideoThumbnail when that class
 * loads, otherwise a getThumbnail method found in MediaStore's nested Video and Thumbnails
 * classes. getThumb uses the lazily cached getType to choose between MediaStore image thumbnails,
 * rotated by orientation, and the reflected video method. equals and hashCode compare the Uri, id,
 * date, name, size and path; the hash is cached.
 */
package com.bellazo.android.commons.media;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.bellazo.android.commons.utils.Image;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaItem {
	/** Bytes per kibibyte */
    public static final int BYTES_PER_KIBIBYTE = 1024;
    
	private static final Logger logger = LoggerFactory.getLogger(MediaItem.class);

	/**
	 * Values for getVideoThumbnailStrategy; the default 0 means neither method was found, and
	 * getVideoThumb then returns null.
	 */
	private static final int VIDEO_THUMB_STRATEGY_THUMBUTIL = 1;
	private static final int VIDEO_THUMB_STRATEGY_VIDEO = 2;

	protected Uri contentUri;
	protected long mediaId;
	protected long dateAdded;
	protected String displayName;
	protected int size;
	protected Uri fileUri;
	protected String dataPath;
	protected Integer orientation;
	protected Integer type;
	
	// Private because access to this should be done through #hashCode()
	private Integer hashCode;

	/**
	 * Written only by the static initializer; read by getVideoThumb to pick the argument list for
	 * the reflected call.
	 */
	protected static int getVideoThumbnailStrategy = 0;
	protected static Method mGetImageThumbnailMethod = null;
	protected static Method mGetVideoThumbnailMethod = null;
	static {

		// First lets try to find ThumbnailUtils
		try {
			// Class.forName throws when the class is absent, and the catch below handles it,
			// leaving the method null so the fallback search runs.
			Class<?> thumbUtilsClass = Class.forName("android.media.ThumbnailUtils");
			if (thumbUtilsClass != null) {
				mGetVideoThumbnailMethod = thumbUtilsClass.getMethod("createVideoThumbnail",
						new Class[] { String.class, Integer.TYPE });
				if (mGetVideoThumbnailMethod != null) {
					getVideoThumbnailStrategy = VIDEO_THUMB_STRATEGY_THUMBUTIL;
				}
			}
		} catch (Throwable t) {
			logger.error("Unable to configure optimal video thumbnail generation: " + t.getMessage(), t);
		}

		// If we didn't find ThumbnailUtils, now we have to try old way
		if (mGetVideoThumbnailMethod == null) {
			// Fallback: scan MediaStore's nested classes by name for a Video class, then for a
			// Thumbnails class inside it, and look up its getThumbnail(ContentResolver, long, int,
			// Options).
			try {
				
				Class<?> videoClass = null;
				// First find the Video inner class
				for(Class<?> curClass : MediaStore.class.getClasses()){
					if(curClass.getName().contains("Video")){
						videoClass = curClass;
						break;
					}
				}
				
				// If no Video class was found, videoClass is null and getClasses throws a
				// NullPointerException. The Throwable catch absorbs it and leaves the strategy at
				// 0.
				Class<?> thumbClass = null;
				// Now find the thumbnails class within it
				for(Class<?> curClass : videoClass.getClasses()){
					if(curClass.getName().contains("Thumbnails")){
						thumbClass = curClass;
						break;
					}
				}
				// getMethod throws NoSuchMethodException rather than returning null, so a missing
				// method also ends in the catch.
				mGetVideoThumbnailMethod = thumbClass.getMethod("getThumbnail", new Class[] { ContentResolver.class,
						Long.TYPE, Integer.TYPE, BitmapFactory.Options.class });
				if (mGetVideoThumbnailMethod != null) {
					getVideoThumbnailStrategy = VIDEO_THUMB_STRATEGY_VIDEO;
				}
			} catch (Throwable t) {
				logger.error("Unable to configure any video thumbnail generation: " + t.getMessage(), t);
			}
		}
	}

	/**
	 * This constructor leaves dataPath and orientation null. getFile will throw, getFileUri
	 * returns null, and the image thumbnail path has to look orientation up.
	 */
	public MediaItem(Uri contentUri, long mediaID, long dateAdded, String displayName, int size){
		super();
		this.contentUri = contentUri;
		this.mediaId = mediaID;
		this.dateAdded = dateAdded;
		this.displayName = displayName;
		this.size = size;
	}

	/**
	 * Orientation 0 means the image thumbnail is never rotated.
	 */
	public MediaItem(Uri contentUri, long mediaID, long dateAdded, String displayName, int size, String dataPath){
		this(contentUri, mediaID, dateAdded, displayName, size, dataPath, 0);
	}
	public MediaItem(Uri contentUri, long mediaID, long dateAdded, String displayName, int size, String dataPath,int orientation){
		super();
		this.contentUri = contentUri;
		this.mediaId = mediaID;
		this.dateAdded = dateAdded;
		this.displayName = displayName;
		this.size = size;
		this.dataPath = dataPath;
		this.orientation = orientation;
	}

	/**
	 * Orientation and type are left out, matching the fields hashed in hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean isEquals = false;
		if(obj != null && obj instanceof MediaItem){
			if(this == obj){
				isEquals = true;
			}else{
				MediaItem rhs = (MediaItem) obj;
				EqualsBuilder eqb = new EqualsBuilder();
				eqb.append(this.contentUri, rhs.contentUri);
				eqb.append(this.mediaId, rhs.mediaId);
				eqb.append(this.dateAdded, rhs.dateAdded);
				eqb.append(this.displayName, rhs.displayName);
				eqb.append(this.size, rhs.size);
				eqb.append(this.dataPath, rhs.dataPath);

				isEquals = eqb.isEquals();
			}
		}
		return isEquals;
	}
	
	public Uri getContentUri() {
		return contentUri;
	}

	public String getDataPath() {
		return dataPath;
	}

	/**
	 * The Uri is built once from dataPath and cached; it stays null while dataPath is null.
	 */
	public Uri getFileUri(){
		if(fileUri == null && dataPath != null){
			File file = new File(dataPath);
			fileUri = Uri.fromFile(file);
		}
		return fileUri;
	}

	public File getFile() {
		if (dataPath == null) {
			throw new IllegalStateException("Data path was not loaded for this item");
		}

		return new File(dataPath);
	}

	public long getId() {
		return mediaId;
	}
	
	public long dateAdded() {
		return dateAdded;
	}

	public String getDisplayName() {
		return displayName;
	}
	

	public Integer getOrientation() {
		return orientation;
	}

	public int getSizeBytes(){
		return size;
	}
	
	/**
	 * Integer division truncates, so 1500 bytes reports 1 and anything under 1024 reports 0.
	 */
	public int getSizeKibibytes(){
		return size / BYTES_PER_KIBIBYTE;
	}

	/**
	 * Looked up once from the content Uri through MediaStoreProvider, then cached for getThumb and
	 * isThumbnailSupported.
	 */
	public int getType() {
		if(type == null)
			type = MediaStoreProvider.getType(getContentUri());
		return type;
	}
	
	private Bitmap getImageThumb(Context context, int resolution){
		if (logger.isInfoEnabled()) {
			logger.info("Getting image thumbnail for " + getContentUri());
		}
		
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 2 asks for half the width and height of the MINI_KIND thumbnail.
			options.inSampleSize = 2;
			
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), getId(), MediaStore.Images.Thumbnails.MINI_KIND, options);

			Image.BITMAP_TRACKER.add(contentUri.toString(), bitmap);
			// Orientation is null only when the item was built without it. It is fetched once and
			// cached, and stays null if the store has no entry.
			if(orientation == null){
				orientation = readOrientation(context);
			}
			// For a nonzero angle such as 90, rotate returns a new bitmap and the unrotated one is
			// recycled.
			if (orientation != null && orientation != 0) {
				Bitmap oldBitmap = bitmap;
				bitmap = Image.rotate(bitmap, orientation);
				oldBitmap.recycle();
			}
		} catch (Exception e) {
			// The exception is logged without its stack trace, and whatever bitmap was reached so
			// far (possibly null or unrotated) is returned.
			logger.error("Unable to get thumbnail for " + getContentUri());
		}

		return bitmap;
	}
	
	private Bitmap getVideoThumb(Context context, int resolution){
		if (logger.isInfoEnabled()) {
			logger.info("Getting video thumbnail for " + getContentUri());
		}

		Bitmap bitmap = null;
		try {

			if(mGetVideoThumbnailMethod != null){
				Bitmap miniVideoThumb = null;
				
				logger.debug("Trying to get MINI_KIND video thumbnail");
				if(getVideoThumbnailStrategy == VIDEO_THUMB_STRATEGY_THUMBUTIL){
					// The ThumbnailUtils strategy works from the file path, so it needs dataPath;
					// the MediaStore strategy uses the content resolver and id instead.
					miniVideoThumb = (Bitmap) mGetVideoThumbnailMethod.invoke(null, new Object[]{dataPath, MediaStore.Video.Thumbnails.MINI_KIND});
				}else if(getVideoThumbnailStrategy == VIDEO_THUMB_STRATEGY_VIDEO){

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;	// Higher sample size = smaller thumb
					miniVideoThumb = (Bitmap) mGetVideoThumbnailMethod.invoke(null, new Object[]{context.getContentResolver(),
							getId(), MediaStore.Video.Thumbnails.MINI_KIND, options});
				}
				if(miniVideoThumb != null){				
					// scaleBitmap returns null on failure, which leaves bitmap null and sends
					// control into the MICRO_KIND attempt below.
					bitmap = scaleBitmap(context, miniVideoThumb, resolution);
					if(bitmap != miniVideoThumb){
						miniVideoThumb.recycle();
					}
					//Ask the system to clean up as well
					System.gc();
				}
				
				// Second try with the smaller MICRO_KIND, returned without scaling to the
				// requested resolution.
				if(bitmap == null){
					logger.debug("Trying to get MICRO_KIND video thumbnail");
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;	// Higher sample size = smaller thumb
					if(getVideoThumbnailStrategy == VIDEO_THUMB_STRATEGY_THUMBUTIL){
						bitmap = (Bitmap) mGetVideoThumbnailMethod.invoke(null, new Object[]{dataPath, MediaStore.Video.Thumbnails.MICRO_KIND});
					}else{
						bitmap = (Bitmap) mGetVideoThumbnailMethod.invoke(null, new Object[]{context.getContentResolver(),
								getId(), MediaStore.Video.Thumbnails.MICRO_KIND, options});
					}
				}
				
			}

			if (bitmap == null) {
				logger.debug("No video thumbnail found");
			}
		} catch (Exception e) {
			logger.error("Unable to get video thumbnail for " + getContentUri(), e);
		}
		// Any exception above is logged, and every failure returns null.
		return bitmap;
	}
	
	/**
	 * Reloads this item through MediaStoreProvider to read its stored orientation. When the item
	 * is not found, null is returned, and the lookup time is logged at debug level.
	 */
	private Integer readOrientation(Context context){
		long startTime = System.currentTimeMillis();
		Integer orientation = null;
		try {
			MediaItem mediaItem = MediaStoreProvider.getMediaItem(context, contentUri);
			orientation = mediaItem.getOrientation();
		} catch (MediaItemNotFoundException e) {
		}
		if(logger.isDebugEnabled()){
			logger.debug("Retrieved orienation for " + contentUri + " in " + (System.currentTimeMillis() - startTime) + "ms");
		}
		return orientation;
	}

	/**
	 * Either path returns null when no thumbnail could be made; image thumbnails come back already
	 * rotated.
	 */
	public Bitmap getThumb(Context context, int resolution){
		
		Bitmap bitmap = null;
		
		// Type 0 is an image, anything else is treated as video
		if(getType() == MediaStoreProvider.TYPE_IMAGE){
			bitmap = getImageThumb(context, resolution);
			
		}else{
			bitmap = getVideoThumb(context, resolution);
		}

		return bitmap;
	}

	@Override
	public int hashCode() {
		// Computed on the first call and reused, so it reflects the field values at that moment.
		// dataPath is appended only when it is non-null.
		if(hashCode== null){
			HashCodeBuilder hcb = new HashCodeBuilder();
			hcb.append(contentUri);
			hcb.append(mediaId);
			hcb.append(dateAdded);
			hcb.append(displayName);
			hcb.append(size);
			if(dataPath != null){
				hcb.append(dataPath);
			}
			hashCode = hcb.toHashCode();
		}
		return hashCode;
	}

	/**
	 * Asks the provider for the thumbnail Uri of the given kind and decodes it downsampled toward
	 * the resolution; the result is null when no thumbnail Uri exists.
	 */
	protected Bitmap queryAndReadThumb(Context context, MediaStoreProvider mediaStoreProvider, int imgKind, int resolution){
		Bitmap bitmap = null;

		logger.info("Trying to find " + imgKind + " thumb uri");
		Uri thumbUri = mediaStoreProvider.getThumbUri(context, getContentUri(), imgKind);
		if(thumbUri != null){
			bitmap = readBitmapFromUri(context, thumbUri, resolution);
		}
		return bitmap;
	}
	
	/**
	 * Read a bitmap from a media store URI
	 * 
	 * @param context
	 * @param imgUri
	 * @param resolution
	 * @return
	 */
	protected Bitmap readBitmapFromUri(Context context, Uri imgUri, int resolution){
		Bitmap bitmap = null;
		InputStream photoStream = null;

		try {
			// Just get information about the picture
			photoStream = context.getContentResolver().openInputStream(imgUri);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// inJustDecodeBounds fills outWidth and outHeight without decoding pixels. That read
			// consumes the stream, so it is reopened for the real decode.
			Image.decodeStream(imgUri.toString(), photoStream, null, opts);

			photoStream.close();

			int sampleSize = 1;

			// Largest power of two not above the ratio of picture size to resolution
			double bestSampleSize = Math.min(opts.outWidth/resolution, opts.outHeight/resolution);
			for(int candidate = 1; candidate <= bestSampleSize; candidate *= 2){
				sampleSize = candidate;
			}

			// Now get the full size bitmap
			BitmapFactory.Options scaleOpts = new BitmapFactory.Options();
			scaleOpts.inSampleSize = sampleSize;

			photoStream = context.getContentResolver().openInputStream(imgUri);
			bitmap = Image.decodeStream(imgUri.toString(), photoStream, null, scaleOpts);

			photoStream.close();
		} catch (IOException ex) {
			logger.warn("Unable to read uri: " + imgUri.toString(), ex);
		} catch (OutOfMemoryError e) {
			// Out of memory is logged, the tracker lists its bitmaps, and the caller gets null.
			logger.warn("Out of memory trying to read uri: " + imgUri.toString());
			Image.BITMAP_TRACKER.list();
			bitmap = null;
		} finally {
			// Closes the stream when an exception struck between an open and its close.
			IOUtils.closeQuietly(photoStream);
		}

		return bitmap;
	}

	protected Bitmap scaleBitmap(Context context, Bitmap photoBitmap, int resolution){
		Bitmap resizedBitmap = null;

		try {
			//adjust size
			int origH = photoBitmap.getHeight();
			int origW = photoBitmap.getWidth();
			if(logger.isInfoEnabled()){
				logger.info(String.format("Original size (w, h) = (%d, %d)", origW, origH));
			}

			int updatedW = origW;
			int updatedH = origH;
			double scaleRatio;

			// Only the longer side is clamped to the resolution, keeping the aspect ratio: 640x480
			// at 320 gives a ratio of 0.5 and a 320x240 result. Square bitmaps and those already
			// within the resolution keep their size.
			if(origW > origH && origW > resolution){
				scaleRatio = resolution / (double)origW;
				updatedW = resolution;
				updatedH = (int) (origH * scaleRatio);
			}else if(origH > origW && origH > resolution){
				scaleRatio = resolution / (double)origH;
				updatedH = resolution;
				updatedW = (int) (origW * scaleRatio);
			}

			if(logger.isInfoEnabled()){
				logger.info(String.format("Resizing image to (w, h) = (%d, %d)", updatedW, updatedH));
			}

			// Filtering is off, so scaling uses nearest-neighbour sampling.
			resizedBitmap = Bitmap.createScaledBitmap(photoBitmap, updatedW, updatedH, false);

			// The input bitmap is recycled only after a successful resize that produced a new
			// bitmap, so callers must not reuse it. On failure, null is returned.
			if(resizedBitmap != photoBitmap){
				photoBitmap.recycle();
			}
		} catch (Throwable t) {
			logger.warn("Error creating scaled bitmap", t);
		}

		return resizedBitmap;
	}

	public boolean isThumbnailSupported() {
		// Images always have thumbnails; video thumbnails are only available for
		// items from the external media source (source 16).
		boolean thumbnailSupported = false;
		// The type is looked up lazily through getType. A video also needs a reflected thumbnail
		// method from the static initializer.
		if (getType() == MediaStoreProvider.TYPE_IMAGE) {
			thumbnailSupported = true;
		} else if (mGetVideoThumbnailMethod != null &&
				MediaStoreProvider.getUriSource(getContentUri()) == MediaStoreProvider.SOURCE_EXTERNAL_VIDEOS) {
			thumbnailSupported = true;
		}

		return thumbnailSupported;
	}

}
