/*
 * Writes the first byte array argument to temporary storage and returns the uri ImageStorage gives
 * for it, setting success once the write returns. Subclasses inherit this flow.
 */
package com.bellazo.android.snapbucket.task;

import android.content.Context;
import android.net.Uri;

import com.bellazo.android.snapbucket.storage.ImageStorage;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;

/**
 * Subclassable operation that writes capture data to temporary storage.
 */
public abstract class SaveCaptureTask extends ImageProcAsyncTask<byte[], Void, Uri> {

    protected Context context;
    protected ImageStorage imageStorage;

    public SaveCaptureTask(Context context, ImageStorage imageStorage) {
        super();
        this.context = context;
        this.imageStorage = imageStorage;
    }

    @Override
    protected Uri doWork(byte[]... args) throws Exception {
        // Only args[0] is saved; any further arrays passed are ignored.
        Uri rawPhotoUri = imageStorage.saveToTemp(args[0]);
        // Null out  references to data to free for garbage collection.
        args[0] = null;
        System.gc();
        success = true;
        return rawPhotoUri;
    }

    @Override
    protected void trackError(Throwable t) {
        // Out-of-memory is the only throwable reported to tracking here; other failures go
        // untracked.
        if (t instanceof OutOfMemoryError) {
            SnapbucketTracking.trackOutOfMemory(SaveCaptureTask.class.getSimpleName(), null);
        }
    }

}
