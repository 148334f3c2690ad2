package com.bellazo.android.snapbucket.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;

import com.bellazo.android.commons.utils.Image;
import com.bellazo.android.snapbucket.DeviceOrientation;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager;
import com.bellazo.android.snapbucket.storage.ImageStorage;

import java.io.File;
import java.net.URI;

import org.apache.commons.io.FileUtils;

/**
 * After capturing the photo, this rotates the resampled photo to match the device orientation,
 * deletes the raw capture, and saves and media-scans an original copy.
 */
public class PostCaptureTask extends PrepareImageTask {

    private DeviceOrientation orientation;

    public PostCaptureTask(Context context, Uri rawPhotoUri, ImageStorage imageStorage, Rect originalSize, Rect displaySize, DeviceOrientation orientation) {
        super(context, rawPhotoUri, imageStorage, originalSize, displaySize);
        this.orientation = orientation;
    }

    @Override
    protected String getSubclassName() {
        return PostCaptureTask.class.getSimpleName();
    }

    @Override
    protected Bitmap processResampledPhoto(Bitmap resampledBitmap) throws Exception {

        // base post-capture rotation comes from the preferences, then is adjusted for the device orientation
        int rotate = SnapbucketPreferenceManager.getPostCaptureRotation();

        // Example: a preference of 0 with UPRIGHT gives 90, with LAYING_RIGHT 180 and with
        // UPSIDEDOWN 270. LAYING_LEFT keeps the preference value. Sums past 360, such as
        // 270 + 180 = 450, go to postRotate unchanged.
        if(orientation == DeviceOrientation.UPRIGHT) {
            rotate += 90;
        } else if(orientation == DeviceOrientation.LAYING_RIGHT) {
            rotate += 180;
        } else if(orientation == DeviceOrientation.UPSIDEDOWN) {
            rotate += 270;
        }

        // delete the unsampled raw capture, we have a sampled version at this point
        File rawPhotoFile = new File(new URI(sourceUri.toString()));
        FileUtils.deleteQuietly(rawPhotoFile);

        Matrix matrix = new Matrix();
        // With rotate 0 the identity matrix is passed. The identity check below covers a result
        // that is the input itself.
        if (rotate != 0) {
            matrix.postRotate(rotate);
        }

        Bitmap rTmp = Image.createBitmap("PostCaptureTask.processResampledPhoto()", resampledBitmap, 0, 0,
                resampledBitmap.getWidth(), resampledBitmap.getHeight(), matrix, true);

        // Recycle the input only when a new bitmap was made; otherwise the returned bitmap would
        // already be recycled.
        if (rTmp != resampledBitmap) {
            resampledBitmap.recycle();
            System.gc();
        }

        return rTmp;
    }

    @Override
    protected Uri saveOriginalCopy(Bitmap postProcessedPhoto) throws Exception {
        int quality = SnapbucketPreferenceManager.getImageQuality();
        // Saved as JPEG at the user's quality preference. originalMediaStoreUri comes from the
        // media scan, while the returned Uri is the saved file.
        Uri saveUri = imageStorage.saveSomewhere(postProcessedPhoto, Bitmap.CompressFormat.JPEG, quality);
        originalMediaStoreUri = imageStorage.mediaScanAndWait(saveUri);
        return saveUri;
    }
}
