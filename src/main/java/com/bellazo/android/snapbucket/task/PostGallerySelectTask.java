/*
 * Prepares a photo picked from the gallery by overriding the parent's hooks. processResampledPhoto
 * turns the resampled bitmap upright according to the source's EXIF rotation, and saveOriginalCopy
 * writes it as a temporary JPEG. After the parent's work, doWork also reads the source's geo data
 * for getGeoData.
 */
package com.bellazo.android.snapbucket.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;

import com.bellazo.android.commons.location.GeoData;
import com.bellazo.android.commons.utils.ExifUtils;
import com.bellazo.android.commons.utils.Image;
import com.bellazo.android.snapbucket.storage.ImageStorage;

/**
 * After selecting a photo from the gallery, this rotates the resampled photo upright according to its EXIF data,
 * saves a temporary copy, and reads its geo data.
 */
public class PostGallerySelectTask extends PrepareImageTask {

    /**
     * Every run saves under this same name.
     */
    private static final String TEMP_FILE = "tmp_selected_image.jpg";

    private GeoData geoData;

    public PostGallerySelectTask(Context context, Uri uri, ImageStorage imageStorage, Rect displaySize) {
        super(context, uri, imageStorage, displaySize);
    }

    public GeoData getGeoData() {
        return geoData;
    }

    @Override
    protected Void doWork(Void... params) throws Exception {
        // The parent's work runs first; if it throws, the exception propagates and geoData stays
        // null.
        super.doWork(params);
        this.geoData = ExifUtils.getGeoData(context, sourceUri);
        return null;
    }

    @Override
    protected String getSubclassName() {
        return PostGallerySelectTask.class.getSimpleName();
    }

    @Override
    protected Bitmap processResampledPhoto(Bitmap resampledPhoto) throws Exception {

        // A rotation of 0 means the image is already upright and the input bitmap is returned
        // unchanged; for 90, a 1200x800 bitmap comes out as 800x1200.
        int rotation = ExifUtils.getUprightRotation(context, sourceUri);

        Bitmap uprightBitmap = resampledPhoto;
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            uprightBitmap = Image.createBitmap("PostGallerySelectTask.processResampledPhoto()",
                    resampledPhoto, 0, 0, resampledPhoto.getWidth(), resampledPhoto.getHeight(), matrix, true);
        }

        return uprightBitmap;
    }

    @Override
    protected Uri saveOriginalCopy(Bitmap postProcessedPhoto) throws Exception {
        // Saved as JPEG at quality 100 under TEMP_FILE.
        return imageStorage.saveToTemp(TEMP_FILE, postProcessedPhoto, Bitmap.CompressFormat.JPEG, 100);
    }
}
