/*
 * Renders the full-size photo through a set's effect at the app's final image size, saves the
 * result as a JPEG and returns a file Uri for it, all inside ImageProcAsyncTask's doWork. The
 * effect is built in the constructor only when a SetRecord is given; with none, doWork skips all
 * processing and hands back the input Uri. The decoded bitmap and the effect result are recycled,
 * each followed by an explicit garbage collection, to keep peak memory down while a full-size
 * image is in flight. onCancelled forwards to the effect's cancel, and out-of-memory errors are
 * tracked with the set id.
 */
package com.bellazo.android.snapbucket.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.utils.Image;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager;
import com.bellazo.android.snapbucket.storage.ImageStorage;
import com.bellazo.android.snapbucket.supplier.SetRecord;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessFinalImageTask extends ImageProcAsyncTask<Void, Void, Uri> {
	private static final Logger logger = LoggerFactory.getLogger(ProcessFinalImageTask.class);

	private Context context;
	private ImageEffect effect;
	private Uri fullSizePhotoUri;
	private SetRecord setRecord;
	private ImageStorage imageStorage;
	
	public ProcessFinalImageTask(final Context context, final SetRecord setRecord, final Uri fullSizePhotoUri, final ImageStorage imageStorage) {	
		this.context = context;
		this.setRecord = setRecord;
		this.fullSizePhotoUri = fullSizePhotoUri;
		this.imageStorage = imageStorage;
		
		if (setRecord != null) {
			// The target is square, because the final size is used for both width and height.
			effect = setRecord.getEffectCreator().create(
						SnapbucketApp.getFinalImageSize(),
						SnapbucketApp.getFinalImageSize());
		}
	}
	
	public SetRecord getSetRecord() {
		return setRecord;
	}

	@Override
	protected Uri doWork(Void... args) throws Exception {
		Uri finalUri = null;
		
		if (setRecord != null) {
			final Bitmap fullSize;
			final InputStream in = context.getContentResolver().openInputStream(fullSizePhotoUri);
			try {
				// The stream is closed in the finally block even if decoding throws.
				fullSize = BitmapFactory.decodeStream(in, null, Image.highQualityARGBOptions());
			} finally {
				in.close();
			}
			Bitmap result = effect.applyEffect(fullSize);
			
			// Recycle to help things out a bit, unless the effect returned it as the result
			if (result != fullSize) {
				fullSize.recycle();
			}
			System.gc();
			
			// Now save it
			final File saveLocation = imageStorage.getSaveLocationSomewhere(".jpg");
			// Without a save location nothing is written and only an error is logged.
			if (saveLocation != null) {
				final FileOutputStream out = new FileOutputStream(saveLocation);
				try {
					// Quality is read from the preferences on each run, so a changed setting
					// applies to the next saved image.
					result.compress(Bitmap.CompressFormat.JPEG, SnapbucketPreferenceManager.getImageQuality(), out);
				} finally {
					out.close();
				}
			} else {
				logger.error("Failed to save processed image.");
			}

			// More memory management
			result.recycle();
			System.gc();
			
			// Notify media scanner
			if (logger.isDebugEnabled()) {
				logger.debug("Notifying media scanner: " + saveLocation);
			}
			imageStorage.mediaScan(saveLocation);
			// The returned Uri points at the newly saved file, not at the content Uri the photo
			// was read from.
			finalUri = Uri.fromFile(saveLocation);
						
			success = true;
			
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("No effect supplied for final image. Using original.");
			}
			// No set means no effect, so the caller gets the input Uri back and success is not
			// set.
			finalUri = fullSizePhotoUri;
		}
		
		return finalUri;
	}
	
	@Override
	protected void onCancelled() {
		if (effect == null) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Cancelling: " + effect.getClass().getSimpleName());
		}
		
		effect.cancel();
	}

	@Override
	protected void trackError(Throwable error) {
		if (error instanceof OutOfMemoryError) {
			SnapbucketTracking.trackOutOfMemory(ProcessFinalImageTask.class.getSimpleName(), setRecord.getSetId());
		}
	}
}
