package com.bellazo.android.snapbucket.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Rect;
import android.net.Uri;

import com.bellazo.android.commons.utils.Image;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.storage.ImageStorage;

import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract operation that underlies the preparation of input images for application use.
 * This process includes saving the original image to user-accessible locations and downtuning
 * the size to one reasonable for editing and fit onto screen reasonable.
 */
public abstract class PrepareImageTask extends ImageProcAsyncTask<Void, Void, Void> {

    /**
     * Each subclass saves the original itself; this class handles the working and display copies
     * and fills the getters as each step succeeds. Outputs for steps not reached stay null.
     */
    private static final Logger logger = LoggerFactory.getLogger(PrepareImageTask.class);
    
    /**
     * Both temp copies always use these fixed names, so every run writes to the same names as the
     * previous run.
     */
    private static final String WORKING_COPY_TEMP_FILE = "tmp_image.png";
    static final String DISPLAY_COPY_TEMP_FILE = "tmp_display.png";


    protected Context context;
    protected ImageStorage imageStorage;
    protected Uri sourceUri;
    protected Rect originalSize;
    protected Uri originalMediaStoreUri;
    protected Uri originalFullSizeUri;
    protected Uri originalWorkingUri;
    protected Rect displaySize;
    protected Bitmap displayPhoto;
    protected Uri displaySizeUri;


    /**
     * @param sourceUri uri of the source photo
     * @param originalSize known size of the source photo, or can be null if unknown.
     * If so, the routine will determine the size.
     * @param displaySize target size for display phoros
     */
    public PrepareImageTask(Context context, Uri sourceUri,
            ImageStorage imageStorage, Rect originalSize, Rect displaySize) {
        super();
        this.context = context;
        this.sourceUri = sourceUri;
        this.imageStorage = imageStorage;
        this.originalSize = originalSize;
        this.displaySize = displaySize;
    }


    /**
     * @param sourceUri uri of the source photo
     * @param displaySize target size for display photos
     */
    public PrepareImageTask(Context context, Uri sourceUri,
            ImageStorage imageStorage, Rect displaySize) {
        this(context, sourceUri, imageStorage, null, displaySize);
    }


    public Uri getDisplaySizeUri() {
        return displaySizeUri;
    }


    public Uri getOriginalMediaStoreUri() {
        return originalMediaStoreUri;
    }


    public Uri getOriginalFullSizeUri() {
        return originalFullSizeUri;
    }


    public Uri getOriginalWorkingUri() {
        return originalWorkingUri;
    }


    public Bitmap getDisplayPhoto() {
        return displayPhoto;
    }


    public Uri getSourceUri() {
        return sourceUri;
    }


    /**
     * Save the bitmap to the a location showable in the application
     */
    protected Uri saveDisplayCopy(Bitmap displayPhoto) throws Exception {
        return imageStorage.saveToTemp(DISPLAY_COPY_TEMP_FILE, displayPhoto, CompressFormat.PNG, 100);
    }


    /**
     * Save bitmap that should only be accessed through the application.
     */
    protected Uri saveWorkingCopy(Bitmap postProcessedPhoto) throws Exception {
        return imageStorage.saveToTemp(WORKING_COPY_TEMP_FILE, postProcessedPhoto, CompressFormat.PNG, 100);
    }


    @Override
    protected Void doWork(Void... args) throws Exception {
        Bitmap resampledPhoto = null;
        // A null size is measured here, so originalSize is non-null from this point on.
        if (originalSize == null) {
            originalSize = Image.getSize(context, sourceUri);
            logger.debug("Original size is " + originalSize.width() + "x" + originalSize.height());
        }

        try {
            // Assumes 4 bytes per pixel. For example, 1024x1024 gives 4,194,304 bytes, which is
            // within the limit, so the flag is true. 1280x1024 gives 5,242,880 bytes, so it is
            // false. The flag is passed on to Image.load.
            boolean loadFullSize = (originalSize.width() * originalSize.height() * 4 <= 4195328);
            
            resampledPhoto = Image.load(
                    context, sourceUri,
                    originalSize.width(), originalSize.height(),
                    SnapbucketApp.getFinalImageSize(), SnapbucketApp.getFinalImageSize(),
                    false, loadFullSize);
        }
        catch (FileNotFoundException e) {
            // A missing source only logs here. resampledPhoto stays null, so the run ends at the
            // "No scaled photo" branch with success false. Other exceptions propagate out of
            // doWork.
            logger.error("Failed to decode bitmap from uri: " + sourceUri);
        }

        if (resampledPhoto != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Resampled to: w=" + resampledPhoto.getWidth() + ", h=" + resampledPhoto.getHeight());
            }

            Bitmap postProcessedPhoto = processResampledPhoto(resampledPhoto);

            if (postProcessedPhoto != null) {
                // A subclass may return the same bitmap. Recycling it in that case would release
                // the bitmap that is about to be saved.
                if (resampledPhoto != postProcessedPhoto) {
                    resampledPhoto.recycle();
                    System.gc();
                }
                
                originalFullSizeUri = saveOriginalCopy(postProcessedPhoto);

                if (null != originalFullSizeUri) {
                    originalWorkingUri = saveWorkingCopy(postProcessedPhoto);
                    // Dimensions are read before the recycle below so the working copy can be
                    // resampled without keeping the bitmap in memory.
                    int postProcWidth = postProcessedPhoto.getWidth(), postProcHeight = postProcessedPhoto.getHeight();
                    postProcessedPhoto.recycle();
                    System.gc();
                    
                    // The display photo is decoded again from the saved working copy, because the
                    // in-memory bitmap has just been recycled.
                    displayPhoto = Image.resample(context, originalWorkingUri, postProcWidth, postProcHeight, displaySize.width(),
                            displaySize.height(), false);

                    if (displayPhoto != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Display size bitmap: w=" + displayPhoto.getWidth() + ", h=" + displayPhoto.getHeight());
                        }

                        displaySizeUri = saveDisplayCopy(displayPhoto);

                        if (displaySizeUri != null) {
                            // Success needs every step to return non-null. A failure partway
                            // leaves earlier URIs set and later ones null.
                            success = true;
                        } else {
                            logger.error("No display size photo saved.");
                        }
                    } else {
                        logger.error("No display photo available.");
                    }
                } else {
                    logger.error("No full size photo saved.");
                }
            } else {
                logger.error("No post-proces photo available.");
            }
        } else {
            logger.error("No scaled photo available.");
        }
        // Results are only available through the getters. The return value is always null.
        return null;
    }


    /**
     * Subclasses must implement to do any photo post-process work using the downscaled
     * version. Null checking on returned values is mandatory.
     */
    protected abstract Bitmap processResampledPhoto(Bitmap resampledPhoto) throws Exception;


    /**
     * Subclasses must implement this to name and save the original to whatever
     * locations it represents.
     *
     * @return uri reference to the full size, post-processed image.
     */
    protected abstract Uri saveOriginalCopy(Bitmap postProcessedPhoto) throws Exception;

    
    /**
     * For logging.
     */
    protected abstract String getSubclassName();

}
