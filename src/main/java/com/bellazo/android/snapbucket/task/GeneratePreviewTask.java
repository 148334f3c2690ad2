package com.bellazo.android.snapbucket.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import com.bellazo.android.commons.utils.Image;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.storage.ImageStorage;

import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a resampled preview of sourceUri, rotates it if asked and saves a PNG copy to temp
 * storage. Callers read the results and any error through the getters after it runs.
 */
public class GeneratePreviewTask extends SimpleAsyncTask {
    private static final Logger logger = LoggerFactory.getLogger(GeneratePreviewTask.class);

    // parameters
    private Context context;
    private Uri sourceUri;
    private ImageStorage imageStorage;
    private Rect targetSize;
    private int rotate;

    // outputs
    private Bitmap preview;
    private Uri previewUri;
    private boolean success;
    /**
     * Stays null on success.
     */
    private ImageProcAsyncTask.ProcessingError error;

    /**
     * Creates a preview of the given source Uri, resampling it if necessary and rotating it if necessary.
     * @param context The Android context for this app.
     * @param sourceUri The uri of the bitmap for this preview.
     * @param imageStorage Where the preview copy is temporarily saved.
     * @param targetSize The maximum desired size of the preview image.
     * @param rotate Degrees to rotate the original sourceUri image.
     */
    public GeneratePreviewTask(Context context, Uri sourceUri, ImageStorage imageStorage, Rect targetSize, int rotate) {
        this.context = context;
        this.sourceUri = sourceUri;
        this.imageStorage = imageStorage;
        this.targetSize = targetSize;
        this.rotate = rotate;
    }

    @Override
    protected void doInBackground() {
        // The guard avoids building the log string when info logging is off.
        if(logger.isInfoEnabled()) {
            logger.info("Creating " + targetSize.width() + "x" + targetSize.height() + " preview from " + sourceUri);
        }
        try {

            // create a preview-size bitmap from the source
            preview = Image.load(context, sourceUri,
                    targetSize.width(), targetSize.height(), false,
                    4195328);

            // rotate as needed (TODO rotate in the same step above)
            if(rotate != 0) {
                // The unrotated bitmap is recycled right after, so Image.rotate must return a
                // separate bitmap here. Only one full preview is kept in memory.
                Bitmap rotated = Image.rotate(preview, rotate);
                preview.recycle();
                preview = rotated;
            }

            // save the preview to a temporary file
            previewUri = savePreviewCopy(preview);

            // Reached only after load, rotation and save all succeed; any throw leaves success
            // false and error set.
            success = true;

        } catch (FileNotFoundException e) {
            // Must come before the Exception catch, since FileNotFoundException is a subclass of
            // it.
            error = ImageProcAsyncTask.ProcessingError.FILE_ERROR;
        } catch (final Exception e) {
            error = ImageProcAsyncTask.ProcessingError.UNEXPECTED;
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so the catch above does not take it.
            Image.BITMAP_TRACKER.list();
            error = ImageProcAsyncTask.ProcessingError.OUT_OF_MEMORY;
        }
    }

    /**
     * Every preview is saved under the same temp name. Protected so subclasses can save elsewhere.
     */
    protected Uri savePreviewCopy(Bitmap preview) throws Exception {
        return imageStorage.saveToTemp("tmp_display.png", preview, Bitmap.CompressFormat.PNG, 100);
    }

    public Bitmap getPreview() {
        return preview;
    }

    public Uri getPreviewUri() {
        return previewUri;
    }

    public ImageProcAsyncTask.ProcessingError getError() {
        return error;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public boolean isSuccess() {
        return success;
    }
}
