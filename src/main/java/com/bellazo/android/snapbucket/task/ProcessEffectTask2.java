/*
 * Loads an image from a content uri, builds the effect for a SetId at a given size, applies it,
 * and writes the result as a JPEG to temporary storage or to a location ImageStorage chooses,
 * optionally registering it with the media scanner. doInBackground runs loadEffect, loadSource,
 * applyEffect, saveTarget and registerTarget in that order. It records the outcome in success,
 * resultUri, mediaUri and error, which callers read through the getters once the task has run.
 * Failures are caught and mapped to a ProcessingError rather than thrown.
 */
package com.bellazo.android.snapbucket.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Debug;

import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.utils.Image;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.storage.ImageStorage;
import com.bellazo.android.snapbucket.storage.ImageStorage.StorageType;
import com.bellazo.android.snapbucket.supplier.CustomSetSupplier;
import com.bellazo.android.snapbucket.supplier.MasterEffectSupplier;
import com.bellazo.android.snapbucket.supplier.SetId;
import com.bellazo.android.snapbucket.supplier.SetRecord;
import com.bellazo.android.snapbucket.task.ImageProcAsyncTask.ProcessingError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes a SetId and a source uri and produces an uri that contains the result of
 * applying the specified set.
 */
public class ProcessEffectTask2 extends SimpleAsyncTask {

    private static final Logger logger = LoggerFactory.getLogger(ProcessEffectTask2.class);

    /**
     * Bytes per megabyte, used by debugMemory to turn native heap byte counts into MB.
     */
    private static final double MB_DIVISOR = 1024.0 * 1024.0;

    private Context context;

    private ImageStorage imageStorage;
    private Uri sourceUri;
    private SetId set;
    private Rect size;
    private StorageType targetStorageType;
    private String targetFilename;
    private int targetQuality;
    private boolean targetRegister;

    /**
     * Outcome fields, written only by doInBackground; error stays null when the run succeeds.
     */
    private boolean success;
    private Uri resultUri;
    private Uri mediaUri;
    private ProcessingError error;

    /**
     * size is handed to the effect creator, not to the decoder; targetQuality is the JPEG quality
     * for both storage types.
     */
    public ProcessEffectTask2(Context context, ImageStorage imageStorage, Uri sourceUri, SetId set, Rect size, StorageType targetStorageType, String targetFilename, int targetQuality, boolean targetRegister) {
        super();
        this.context = context;
        this.imageStorage = imageStorage;
        this.sourceUri = sourceUri;
        this.set = set;
        this.size = size;
        this.targetStorageType = targetStorageType;
        this.targetFilename = targetFilename;
        this.targetQuality = targetQuality;
        this.targetRegister = targetRegister;
    }

    public ProcessingError getError() {
        return error;
    }

    public Uri getMediaUri() {
        return mediaUri;
    }

    public Uri getResultUri() {
        return resultUri;
    }

    public SetId getSet() {
        return set;
    }

    public boolean isSuccess() {
        return success;
    }


    @Override
    protected void doInBackground() {

        if (logger.isDebugEnabled()) {
            debugMemory("Start");
        }

        Bitmap source = null;
        Bitmap target = null;

        try {
            // The effect is built before the source is decoded, so a lookup or creation failure
            // throws before any bitmap exists.
            ImageEffect effect = loadEffect(set, size);
            source = loadSource(sourceUri);

            if (logger.isDebugEnabled()) {
                debugMemory("Source loaded");
            }

            if (logger.isDebugEnabled())
                logger.debug("Applying " + effect.getClass().getSimpleName() + " to bitmap " + source.getWidth() + "x" + source.getHeight());

            // The source is recycled right after this call, unless applyEffect returned it as the
            // target (the "none" set does), which must stay until it is saved.
            target = effect.applyEffect(source);

            if (logger.isDebugEnabled()) {
                debugMemory("Effect applied");
            }

            // When the effect returns the source itself, it must not be recycled before saving;
            // nulling source either way keeps the finally block from recycling it again.
            if (target != source) {
                source.recycle();
            }
            source = null;
            System.gc();

            // resultUri is set before registration, so it still holds the saved file if
            // registerTarget throws.
            resultUri = saveTarget(target, targetStorageType, targetFilename, targetQuality);

            if (logger.isDebugEnabled()) {
                debugMemory("Saved");
            }

            // Freed and nulled before registration, so the finally block has nothing left to
            // recycle on a normal run.
            target.recycle();
            target = null;
            System.gc();

            if (targetRegister) {
                mediaUri = registerTarget(resultUri);
            }

            // success is set only here, so a throw from any earlier step leaves it false with
            // error set.
            success = true;

        }
        catch (FileNotFoundException e) {
            // This catch must come before Exception, since FileNotFoundException is a subclass; it
            // can come from opening the source stream or from creating the output file in
            // saveSomewhere.
            logger.error("Unable to load source: " + sourceUri, e);
            error = ProcessingError.FILE_ERROR;
        }
        catch (Exception e) {
            logger.error("Failed to process effect", e);
            error = ProcessingError.UNEXPECTED;
        }
        catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so the branch above does not catch
            // it; the bitmap tracker list is dumped before OUT_OF_MEMORY is recorded.
            logger.error("Ran out of memory trying to process effect", e);
            Image.BITMAP_TRACKER.list();
            error = ProcessingError.OUT_OF_MEMORY;
        }
        finally {
            // Only bitmaps left over from a run that threw are still referenced here; gc is
            // requested only if one was recycled.
            boolean doGC = false;
            if (source != null) {
                source.recycle();
                doGC = true;
            }
            if (target != null) {
                target.recycle();
                doGC = true;
            }
            if (doGC) {
                System.gc();
            }
        }

        if (logger.isDebugEnabled()) {
            debugMemory("Finish");
        }

    }

    /**
     * Logs used/allocated/total native heap in MB, then used as a percent of allocated and
     * allocated as a percent of total. With 20 MB allocated, 5 MB free and 25 MB total, used is 15
     * MB, giving 75 % and 80 %.
     */
    private void debugMemory(String prefix) {
        long allocated = Debug.getNativeHeapAllocatedSize();
        long total = Debug.getNativeHeapSize();
        long free = Debug.getNativeHeapFreeSize();
        long used = (allocated - free);

        double allocatedMb = allocated / MB_DIVISOR;
        double totalMb = total / MB_DIVISOR;
        double usedMb = used / MB_DIVISOR;
        int totalPercentUsed = (int) Math.round((double) used / allocated * 100);
        int totalPercentAllocated = (int) Math.round((double) allocated / total * 100);

        logger.debug(String.format("%1$s: %2$.2f/%3$.2f/%4$.2f %5$d %% " +
                "allocated memory used, %6$d %% allocated", prefix, usedMb,
                allocatedMb, totalMb, totalPercentUsed, totalPercentAllocated));
    }


    /**
     * A SetId not found among the master sets is handed to the custom set supplier, which builds
     * an unsaved record for it.
     */
    private ImageEffect loadEffect(SetId set, Rect size) {
        SetRecord setRecord = MasterEffectSupplier.INSTANCE.findSet(set);
        if (setRecord == null) {
            setRecord = CustomSetSupplier.INSTANCE.createUnsavedSetRecord(set);
        }
        logger.debug("Creating " + setRecord.getName() + " effect of " +
                size.width() + "x" + size.height());
        return setRecord.getEffectCreator().create(size.width(), size.height());
    }


    /**
     * The stream is closed in finally even if decoding throws, and a close failure is only logged;
     * openInputStream throwing FileNotFoundException reaches doInBackground as FILE_ERROR.
     */
    private Bitmap loadSource(Uri source) throws FileNotFoundException {
        Bitmap result = null;
        InputStream in = context.getContentResolver().openInputStream(sourceUri);
        try {
            result = Image.decodeStream(source.toString(), in, null, Image.highQualityARGBOptions());
        }
        finally {
            try {
                in.close();
            }
            catch (IOException e) {
                logger.error("loadSource: Error closing input stream", e);
            }
        }

        return result;
    }


    /**
     * The value from mediaScanAndWait is what doInBackground stores as mediaUri.
     */
    private Uri registerTarget(Uri targetUri) {
        logger.debug("Notifying media scanner of new media: " + targetUri);

        // Notify media scanner of new media.
        Uri result = imageStorage.mediaScanAndWait(targetUri);

        return result;
    }


    /**
     * TEMP writes through saveToTemp under the given filename; any StorageType other than TEMP or
     * SOMEWHERE throws a RuntimeException, reported as UNEXPECTED.
     */
    private Uri saveTarget(Bitmap bitmap, StorageType storageType, String filename, int quality) throws IOException {
        Uri result;

        switch (storageType) {
            case TEMP:
                result = imageStorage.saveToTemp(filename, bitmap, CompressFormat.JPEG, quality);
                break;
            case SOMEWHERE:
                result = saveSomewhere(bitmap, filename, quality);
                break;
            default:
                throw new RuntimeException("Inavlid storageType: " + storageType);
        }

        return result;
    }


    /**
     * The stream is flushed and closed in finally; a close failure is logged and the file uri is
     * still returned.
     */
    private Uri saveSomewhere(Bitmap bitmap, String filename, int quality) throws FileNotFoundException {
        File file = imageStorage.getSaveLocationSomewhere(".jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(CompressFormat.JPEG, quality, out);
        }
        finally {
            try {
                out.flush();
                out.close();
            }
            catch (IOException e) {
                logger.error("saveTarget: Error closing output stream", e);
            }
        }
        return Uri.fromFile(file);
    }

}
