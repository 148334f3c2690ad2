/*
 * Loads an image Uri into a Bitmap in the background, at full size when no Rect was given and
 * resampled to the Rect's width and height otherwise. The outcome is read through isSuccess,
 * getError and getBitmap, and the caller can release the bitmap with freeBitmap. Running out of
 * memory and a missing file are recorded as ProcessingError codes instead of being thrown.
 */
package com.bellazo.android.snapbucket.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import com.bellazo.android.commons.utils.Image;
import com.bellazo.android.commons.utils.SimpleAsyncTask;

import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load the given URI as a bitmap, either full sized or resampled to a given size.
 */
public class LoadBitmapTask extends SimpleAsyncTask {
    private static final Logger logger = LoggerFactory.getLogger(LoadBitmapTask.class);

    private Context context;
    private Uri uri;
    private String uriString;
    /**
     * A null size selects the full-size load.
     */
    private Rect size;

    private Bitmap bitmap;
    private ImageProcAsyncTask.ProcessingError error;
    private boolean success;

    public LoadBitmapTask(Context context, Uri uri) {
        this(context, uri, null);
    }

    public LoadBitmapTask(Context context, Uri uri, Rect size) {
        this.context = context;
        this.uri = uri;
        this.size = size;
    }

    public LoadBitmapTask(Context context, String uriString, Rect size) {
        this.context = context;
        this.uriString = uriString;
        this.size = size;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Recycles the bitmap's pixel memory, clears the reference so that getBitmap then returns
     * null, and asks for a GC; calling it a second time does nothing.
     */
    public void freeBitmap() {
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            System.gc();
        }
    }

    public ImageProcAsyncTask.ProcessingError getError() {
        return error;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected void doInBackground() {
        // Only the string constructor leaves uri null, so it is parsed here before loading.
        if (uri == null) {
            uri = Uri.parse(uriString);
        }
        try {
            if (size == null) {
                bitmap = Image.load(context, uri);
            } else {
                bitmap = Image.load(context, uri,
                        size.width(), size.height(), false,
                        4195328);
            }

            // A null result from Image.load counts as UNEXPECTED rather than as success.
            if (bitmap == null) {
                logger.error("Loading " + uri.toString() + " returned null");
                error = ImageProcAsyncTask.ProcessingError.UNEXPECTED;
            } else {
                success = true;
            }

        } catch (OutOfMemoryError e) {
            logger.warn("Out of memory while loading " + uri);
            Image.BITMAP_TRACKER.list();
            error = ImageProcAsyncTask.ProcessingError.OUT_OF_MEMORY;
        } catch (FileNotFoundException e) {
            logger.warn("Failed to load " + uri);
            error = ImageProcAsyncTask.ProcessingError.FILE_ERROR;
        }
    }
}
