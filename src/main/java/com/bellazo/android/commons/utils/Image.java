package com.bellazo.android.commons.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Image helper class, with various manipulation and optimized loading methods.
 */
public class Image {

    private static final Logger logger = LoggerFactory.getLogger(Image.class);

    public static final String OPTIONS_FIELD_IN_SCALED = "inScaled";
    public static final String OPTIONS_FIELD_IN_PURGEABLE = "inPurgeable";
    public static final String OPTIONS_FIELD_IN_INPUT_SHAREABLE = "inInputShareable";

    /**
     * Records per option field name whether setting it by reflection worked; only a stored false
     * makes later calls skip that field, while a missing entry means it has not been tried yet.
     */
    private static Map<String, Boolean> reflectionCallSuccess
            = new HashMap<String, Boolean>();

    /**
     * The three flags are set through setOptionBoolean, so a field absent from
     * BitmapFactory.Options is logged and skipped instead of failing the call.
     */
    public static BitmapFactory.Options highQualityARGBOptions() {
        final Options opts = new Options();
        opts.inDither = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        setOptionBoolean(opts, OPTIONS_FIELD_IN_SCALED, false);
        setOptionBoolean(opts, OPTIONS_FIELD_IN_PURGEABLE, true);
        setOptionBoolean(opts, OPTIONS_FIELD_IN_INPUT_SHAREABLE, true);
        return opts;
    }

    public static Paint highQualityPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(false);
        return paint;
    }

    /**
     * Used as a wrapper for {@link ImageView#setImageDrawable(Drawable)}
     * Sets the callback to null, deletes the bitmap, the image URI and lets
     * the original method do the drawable set.
     * @param imageView The image view
     * @param drawable The new drawable (Null for clearing it)
     */
    public static void setImageViewDrawable(ImageView imageView, Drawable drawable) {
        // Detaching the old drawable's callback stops it from invalidating this view once it is
        // replaced.
        Drawable oldDrawable = imageView.getDrawable();
        if (oldDrawable != null) {
            oldDrawable.setCallback(null);
        }

        // The old bitmap and URI are cleared before the new drawable is set; a null drawable
        // leaves the view empty.
        imageView.setImageBitmap(null);
        imageView.setImageURI(null);
        imageView.setImageDrawable(drawable);
    }

    /**
     * Creates a Bitmap, and adds it to the bitmap tracker for profiling.
     */
    public static Bitmap createBitmap(String context, int width, int height, Bitmap.Config config) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        BITMAP_TRACKER.add(context, bitmap);
        return bitmap;
    }

    /**
     * Creates a Bitmap, and adds it to the bitmap tracker for profiling.
     */
    public static Bitmap createBitmap(String context, Bitmap source, int x, int y, int width, int height,
                                      Matrix m, boolean filter) {
        Bitmap bitmap = Bitmap.createBitmap(source, x, y, width, height, m, filter);
        BITMAP_TRACKER.add(context, bitmap);
        return bitmap;
    }

    /**
     * Wrapper for BitmapFactory.decodeResource(), which creates a Bitmap, and
     * adds it to the bitmap tracker for profiling.
     */
    public static Bitmap decodeResource(Resources res, int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        BITMAP_TRACKER.add("ResId " + id, bitmap);
        return bitmap;
    }

    /**
     * Wrapper for BitmapFactory.decodeResource() given options, which creates
     * and add a Bitmap to the bitmap tracker for profiling.
     */
    public static Bitmap decodeResource(Resources res, int id, Options options) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, id, options);
        BITMAP_TRACKER.add("ResId " + id, bitmap);
        return bitmap;
    }

    /**
     * Wrapper for BitmapFactory.decodeStream() which creates and adds a Bitmap
     * to the bitmap tracker for profiling.
     */
    public static Bitmap decodeStream(String context, InputStream imageData, Rect outPadding,
                                      Options options) {
        Bitmap bitmap = BitmapFactory.decodeStream(imageData, null, options);
        BITMAP_TRACKER.add(context, bitmap);
        return bitmap;
    }

    /**
     * Rotates a bitmap.
     */
    public static Bitmap rotate(Bitmap originalPhoto) {
        // Returns null for a null input. Otherwise rotates 90 degrees and recycles the passed
        // bitmap, so the caller must use only the returned one.
        Bitmap bitmap = null;
        if (originalPhoto == null) {
            // Nothing
        } else {
            bitmap = rotate(originalPhoto, 90);
            originalPhoto.recycle();
            System.gc();
        }
        return bitmap;
    }

    /**
     * Rotates a bitmap.
     */
    public static Bitmap rotate(Bitmap original, int degrees) {
        // Unlike rotate(Bitmap), this leaves the original bitmap intact.
        logger.debug("Rotating: " + degrees);
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap bitmap = Image.createBitmap("Image.rotate()", original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        return bitmap;
    }

    public static Bitmap resize(Bitmap original, int newHeight) {
        // The ratio never exceeds 1, so the bitmap is never enlarged: height 400 with newHeight
        // 200 gives 0.5, and newHeight 800 gives 1, keeping the size.
        float percentage = (float) Math.min(newHeight, original.getHeight())
                / (float) original.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(percentage, percentage);
        return Image.createBitmap("Image.resize()", original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

    /**
     * Shrinks only, keeping the aspect ratio. Landscape or square images are bounded by newWidth,
     * portrait ones by newHeight. Returns the same instance when no shrink applies.
     */
    public static Bitmap resize(Bitmap original, int newWidth, int newHeight) {
        Bitmap origImg = original;
        int width = origImg.getWidth();
        int height = origImg.getHeight();

        float scaleWidth;
        float scaleHeight;

        if (width >= height && width > newWidth) {
            // Example: 1000x500 with newWidth 400 gives 400x200.
            scaleHeight = (((float) newWidth) * height) / width;
            scaleWidth = newWidth;
        } else if (height >= width && height > newHeight) {
            scaleWidth = (((float) width) / height) * newHeight;
            scaleHeight = (float) newHeight;
        } else {
            return origImg;
        }

        // Turns the target pixel sizes into scale factors relative to the source size.
        scaleWidth = scaleWidth / width;
        scaleHeight = scaleHeight / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        origImg = Image.createBitmap("Image.resize()", origImg, 0, 0, width, height, matrix, true);
        return origImg;
    }

    /**
     * Sets the scale for a {@link Matrix}, given the new flexible parameters.
     */
    public static Matrix setScale(int oWidth, int oHeight, int newWidth, int newHeight, Matrix matrix) {
        if (matrix == null) {
            matrix = new Matrix();
        }
        float widthScale = (float) newWidth / (float) oWidth;
        float heightScale = (float) newHeight / (float) oHeight;
        // postScale appends to whatever the passed matrix already holds.
        matrix.postScale(widthScale, heightScale);
        return matrix;
    }

    /**
     * Tracks the bitmaps created through this class, for profiling.
     */
    public static BitmapTracker BITMAP_TRACKER = new BitmapTracker();

    /**
     * Uniform scale that may enlarge as well as shrink. The source is not recycled, and the result
     * is always a new ARGB_8888 bitmap.
     */
    public static Bitmap scaleToFit(String context, Bitmap src, int tWidth, int tHeight) {

        float scale = Image.scaleToFit(src.getWidth(), src.getHeight(), tWidth, tHeight);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 1000x500 into 300x300
        // gives scale 0.3 and 300x150.
        int scaledWidth = (int) ((src.getWidth() * scale) + 0.5f);
        int scaledHeight = (int) ((src.getHeight() * scale) + 0.5f);

        Bitmap dest = Image.createBitmap(context + " (scaleToFit)", scaledWidth, scaledHeight, Config.ARGB_8888);

        Canvas canvas = new Canvas(dest);
        Paint paint = Image.highQualityPaint();
        canvas.drawBitmap(src, matrix, paint);

        return dest;
    }

    /**
     * Given a source size and a target size, return a scale factor
     * such that the source size fits into the target.
     *
     * @param sWidth  The width of the source.
     * @param sHeight The height of the source.
     * @param tWidth  The target width.
     * @param tHeight The target height.
     * @return The scale to apply to the source size to fit into the target.
     */
    public static float scaleToFit(float sWidth, float sHeight, float tWidth, float tHeight) {
        float widthR = tWidth / sWidth;
        float heightR = tHeight / sHeight;
        // Taking the smaller ratio keeps both sides inside: 800x600 into 400x400 gives min(0.5,
        // 0.667) = 0.5. scaleToFill takes the larger, 0.667, so one side overflows.
        return Math.min(widthR, heightR);
    }

    /**
     * Given a size and a fill size, return a scale factor
     * such that the size fills the target size.
     *
     * @param sWidth  The width of the size.
     * @param sHeight The height of the size.
     * @param tWidth  The target fill width.
     * @param tHeight The target fill height.
     * @return The scale to apply to the source size to fill the target.
     */
    public static float scaleToFill(float sWidth, float sHeight, float tWidth, float tHeight) {
        float widthR = tWidth / sWidth;
        float heightR = tHeight / sHeight;
        return Math.max(widthR, heightR);
    }

    /**
     * Scales the given bitmap to fill the area and crops it from the center out.
     * Returns the original bitmap if it already has the area's size.
     *
     * @param original The original bitmap to center crop.
     * @param area     The target area.
     * @return The new bitmap.
     */
    public static Bitmap centerCrop(Bitmap original, Rect area) {
        // Returns the same instance when the size already matches. Otherwise it draws into a new
        // bitmap with the original's config, and the original is not recycled.
        if (((original.getWidth() != area.width())
                || (original.getHeight() != area.height()))) {
            Matrix matrix = new Matrix();

            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setDither(false);

            Bitmap photoBitmap = Image.createBitmap("Image.centerCrop()",
                    area.width(), area.height(), original.getConfig());
            Canvas photoCanvas = new Canvas(photoBitmap);
            float scale = 0f;
            float dx = 0f, dy = 0f;
            // Comparing cross products compares aspect ratios without division. A wider source is
            // matched on height and centred horizontally, e.g. 400x200 into 100x100 gives scale
            // 0.5, width 200, dx -50, trimming 50 px from each side.
            if (original.getWidth() * area.height() > area.width() * original.getHeight()) {
                scale = ((float) area.height()) / original.getHeight();
                dx = (area.width() - (original.getWidth() * scale)) * 0.5f;
            } else {
                scale = ((float) area.width()) / original.getWidth();
                dy = (area.height() - (original.getHeight() * scale)) * 0.5f;
            }
            matrix.setScale(scale, scale);
            matrix.postTranslate(dx, dy);
            photoCanvas.setMatrix(matrix);
            photoCanvas.drawBitmap(original, 0f, 0f, paint);
            original = photoBitmap;
        }
        return original;
    }

    /**
     * Draws the given bitmap centered inside a bitmap of the area's size,
     * scaling it down if it doesn't fit.
     * Returns the original bitmap if it already has the area's size.
     *
     * @param original The original bitmap.
     * @param area     The target area.
     * @return The new bitmap.
     */
    public static Bitmap centerInside(Bitmap original, Rect area) {
        if (((original.getWidth() != area.width())
                || (original.getHeight() != area.height()))) {
            Matrix matrix = new Matrix();

            Paint paint = Image.highQualityPaint();

            int bWidth = original.getWidth();
            int bHeight = original.getHeight();
            int aWidth = area.width();
            int aHeight = area.height();

            float scale;
            // Never enlarges; a smaller image is centred with an empty border around it.
            if ((bWidth <= aWidth) && (bHeight <= aHeight)) {
                scale = 1f;
            } else {
                scale = Math.min((float) aWidth / bWidth, (float) aHeight / bHeight);
            }
            float dx = (aWidth - (bWidth * scale)) * 0.5f;
            float dy = (aHeight - (bHeight * scale)) * 0.5f;

            matrix.setScale(scale, scale);
            matrix.postTranslate(dx, dy);

            Bitmap photoBitmap = Image.createBitmap("Image.centerInside()", area.width(), area.height(),
                    original.getConfig());
            Canvas photoCanvas = new Canvas(photoBitmap);
            photoCanvas.setMatrix(matrix);
            photoCanvas.drawBitmap(original, 0f, 0f, paint);
            original = photoBitmap;
        }
        return original;
    }

    /**
     * Loads an image as a full size bitmap or a resampled one, depending.
     */
    public static Bitmap load(Context context, Uri uri, int tWidth, int tHeight, boolean scaleUpIfNeeded, int memoryLimit) throws FileNotFoundException {
        Rect size = Image.getSize(context, uri);
        if (size == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // Assumes 4 bytes per pixel as in ARGB_8888, e.g. 2000x1500 needs 12,000,000 bytes.
        // Fitting in memory lets the resample round its sample size down and keep more pixels.
        int memSize = size.width() * size.height() * 4;
        boolean fitsInMemory = memSize <= memoryLimit;
        return load(context, uri, size.width(), size.height(), tWidth, tHeight, scaleUpIfNeeded, fitsInMemory);
    }

    /**
     * Loads an image as a full size bitmap or
     * a resampled one, depending on criteria.
     *
     * @param context          The application context.
     * @param uri              The URI of the image to load.
     * @param oWidth           The original image width.
     * @param oHeight          The original image height.
     * @param tWidth           The target load width.
     * @param tHeight          The target load height.
     * @param scaleUpIfNeeded  The flag that indicates if scaling up is allowed.
     * @param resampleStayOver The flag that allows or disallows staying over
     *                         the resample result in terms of size vs. target.
     * @return The loaded image.
     * @throws FileNotFoundException If the file cannot be found (openInputStream).
     */
    public static Bitmap load(Context context, Uri uri,
                              int oWidth, int oHeight,
                              int tWidth, int tHeight,
                              boolean scaleUpIfNeeded, boolean resampleStayOver) throws FileNotFoundException {
        Bitmap bitmap = null;
        // Both of these branches decode at full size; this method never scales up.
        if (oWidth <= tWidth && oHeight <= tHeight && !scaleUpIfNeeded) {
            logger.debug("load: Loading (Smaller than target, and no scaling up)");
            bitmap = load(context, uri);
        } else if (oWidth <= tWidth && oHeight <= tHeight) {
            logger.debug("load: Loading (already within constraints)");
            bitmap = load(context, uri);
        } else {
            logger.debug("load: Resampling, stayOver=" + resampleStayOver);
            bitmap = resample(context, uri, oWidth, oHeight, tWidth, tHeight, resampleStayOver);
            // Sample sizes are integers, so the decoded bitmap can still exceed the target. The
            // final scaleToFit corrects that, and the intermediate bitmap is recycled.
            if (bitmap.getWidth() > tWidth || bitmap.getHeight() > tHeight) {
                logger.debug("load: Scaling");
                Bitmap scaled = Image.scaleToFit(uri.toString(), bitmap, tWidth, tHeight);
                if (bitmap != null) {
                    bitmap.recycle();
                    System.gc();
                }
                bitmap = scaled;
            }
        }
        return bitmap;
    }

    public static Bitmap resample(Context context, Uri uri, int oWidth, int oHeight, int tWidth, int tHeight, boolean stayOver) throws FileNotFoundException {
        InputStream is = context.getContentResolver()
                .openInputStream(uri);
        try {
            return resample(uri.toString(), is, oWidth, oHeight, tWidth, tHeight, stayOver);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Resamples an image stream, given the original size and the target size,
     * using BitmapFactory options. Note that this option alone does not
     * guarantee the result will be as expected, as it only supports sizes
     * that are powers of 2 for the resample size.
     *
     * @param context          The context used for logging and tracking purposes.
     * @param is               The image stream.
     * @param oWidth           The original width.
     * @param oHeight          The original height.
     * @param tWidth           The target width.
     * @param tHeight          The target height.
     * @param stayOver         Rounds the sample size down instead of up.
     * @return the new bitmap.
     */
    public static Bitmap resample(String context, InputStream is, int oWidth, int oHeight,
                                  int tWidth, int tHeight, boolean stayOver) {

        BitmapFactory.Options options = createResampleOptions(oWidth, oHeight, tWidth, tHeight, stayOver);

        Bitmap bitmap = Image.decodeStream(context, is, null, options);

        // The decoder rounds inSampleSize down to a power of 2, e.g. sample size 3 on a 3000 px
        // width decodes 1500 px instead of 1000, which triggers this warning.
        if ((bitmap.getWidth() > (oWidth / options.inSampleSize))
                || (bitmap.getHeight() > (oHeight / options.inSampleSize))) {
            logger.warn("Resampled image (" + bitmap.getWidth() + "x"
                    + bitmap.getHeight() + ") is larger than the target size ("
                    + tWidth + "x" + tHeight + ")");
        }

        return bitmap;
    }

    /**
     * Loads the full sized image in high quality.
     *
     * @param context The context used to open the input stream.
     * @param uri     The URI of the image to load.
     * @return The loaded image.
     * @throws FileNotFoundException If the file cannot be found (openInputStream).
     */
    public static Bitmap load(Context context, Uri uri) throws FileNotFoundException {
        // No inSampleSize is set, so the whole image is decoded at full resolution.
        BitmapFactory.Options options = highQualityARGBOptions();

        InputStream inStream = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(inStream, null, options);
        } finally {
            IOUtils.closeQuietly(inStream);
        }
        logger.debug("Native heap size after image load: " + android.os.Debug.getNativeHeapAllocatedSize());

        BITMAP_TRACKER.add(uri.toString(), bitmap);

        return bitmap;
    }

    /**
     * Utility method that converts a {@link Bitmap} to a byte array.
     */
    public static byte[] toByteArray(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(format, quality, baos);
        return baos.toByteArray();
    }

    /**
     * Gets the original image size, no matter the size.
     *
     * @param context The context used to open the input stream.
     * @param image   The image URI.
     * @return The size of the image, in a Rect object.
     */
    public static Rect getSize(Context context, Uri image) {
        Rect size = null;
        try {
            InputStream is = context.getContentResolver().openInputStream(image);
            try {
                size = getSize(is);
            } finally {
                IOUtils.closeQuietly(is);
            }
        } catch (FileNotFoundException e) {
            logger.error("Failed to decode file: " + image, e);
        }
        return size;
    }

    public static Rect getSize(Context context, int resourceId) {
        InputStream is = context.getResources().openRawResource(resourceId);
        try {
            return getSize(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Gets the original image size, no matter the size.
     *
     * @param is The input stream.
     * @return The size of the image, in a Rect object.
     */
    public static Rect getSize(InputStream is) {
        Options options = new Options();
        options.inScaled = false;
        // Only the header is read, so no pixel memory is allocated. decodeStream returns null
        // here, and the size comes back in outWidth and outHeight, which are -1 if decoding fails.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(is, null, options);

        return
                new Rect(0, 0, options.outWidth, options.outHeight);
    }

    /**
     * Tests whether 2 sizes have the same orientation, meaning the longer
     * side of area "a" is on the same axis as the longer side of area "b".
     *
     * @param aWidth  Area A's width.
     * @param aHeight Area A's height.
     * @param bWidth  Area B's width.
     * @param bHeight Area B's height.
     * @return TRUE  if A and B have the same orientation. FALSE
     *         otherwise.
     */
    public static boolean areParallel(int aWidth, int aHeight, int bWidth, int bHeight) {
        // A square counts as both orientations, so it is parallel to any size.
        int aLongerSide = Math.max(aWidth, aHeight);
        int bLongerSide = Math.max(bWidth, bHeight);
        return ((aLongerSide == aWidth) && (bLongerSide == bWidth))
                || ((aLongerSide == aHeight) && (bLongerSide == bHeight));
    }

    public static boolean areDifferentSizes(Bitmap aBitmap, Bitmap bBitmap) {
        return (aBitmap.getWidth() != bBitmap.getWidth()) || (aBitmap.getHeight() != bBitmap.getHeight());
    }

    public static boolean isLandscape(int width, int height) {
        return width > height;
    }

    /**
     * Squares count as portrait.
     */
    public static boolean isPortrait(int width, int height) {
        return !isLandscape(width, height);
    }

    /**
     * Builds a matrix that maps area B onto area A, rotating it by 90 degrees
     * first if the two areas don't have the same orientation.
     *
     * @param m         An optional matrix. If non-null, the transformation is appended to it.
     * @param rotateCW  TRUE to rotate clockwise, FALSE to rotate counter-clockwise.
     * @return The matrix.
     */
    public static Matrix makeParallel(int aWidth, int aHeight, int bWidth, int bHeight, Matrix m, boolean rotateCW) {
        if (m == null) {
            m = new Matrix();
        }
        float scaleWidth;
        float scaleHeight;
        // Rotating 90 degrees about the origin moves the image into negative x, and -90 into
        // negative y. The translation by the rotated side brings it back to the origin before
        // scaling. Example: a=400x300, b=600x800 gives scales 400/800 and 300/600, both 0.5.
        if (!Image.areParallel(aWidth, aHeight, bWidth, bHeight)) {
            scaleWidth = (float) aWidth / (float) bHeight;
            scaleHeight = (float) aHeight / (float) bWidth;
            float rotate = rotateCW ? 90f : -90f;
            // postRotate puts the rotation after any transformation already in the matrix.
            m.postRotate(rotate);
            if (rotate == 90f) {
                m.postTranslate(bHeight, 0);
            } else {
                m.postTranslate(0, bWidth);
            }
        } else {
            scaleWidth = (float) aWidth / (float) bWidth;
            scaleHeight = (float) aHeight / (float) bHeight;
        }
        m.postScale(scaleWidth, scaleHeight);
        return m;
    }

    /**
     * Factory method for BitmapFactory options.
     */
    private static BitmapFactory.Options createResampleOptions(int oWidth, int oHeight, int tWidth, int tHeight, boolean stayOver) {

        if (logger.isDebugEnabled()) {
            logger.debug("Creating resample options: ow=" + oWidth
                    + ", oh=" + oHeight + ", tw=" + tWidth + ", th=" + tHeight);
        }

        int sampleSize;

        // Longer sides are compared with longer sides and shorter with shorter, so orientation
        // does not matter.
        int longerOSide = Math.max(oWidth, oHeight);
        int longerTSide = Math.max(tWidth, tHeight);
        int shorterOSide = Math.min(oWidth, oHeight);
        int shorterTSide = Math.min(tWidth, tHeight);

        boolean withinBounds = (longerOSide <= longerTSide) && (shorterOSide <= shorterTSide);

        if (logger.isDebugEnabled() && withinBounds) {
            logger.debug("Not rescaling: ow=" + oWidth + ", oh=" + oHeight
                    + ", tw=" + tWidth + ", th=" + tHeight);
        }

        if (!withinBounds) {
            // Find the best size for the bitmap when resampled
            double longerSideRatio = (double) longerOSide
                    / longerTSide;
            double shorterSideRatio = (double) shorterOSide
                    / shorterTSide;

            double largestRatio = Math.max(longerSideRatio, shorterSideRatio);

            // Example: 4000x3000 into 1024x768 gives a ratio of 3.9, so sample 3 with stayOver and
            // 4 without. A ratio of 1.5 gives 1 (no subsampling) or 2.
            if (stayOver) {
                sampleSize = (int) largestRatio;
            } else {
                sampleSize = (int) Math.ceil(largestRatio);
            }

            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Rescaling: sampleSize=" + sampleSize
                                + ", original=" + oWidth + "x" + oHeight
                                + ", target=" + tWidth + "x" + tHeight
                                + ", expected=" + (oWidth / sampleSize)
                                + "x" + (oHeight / sampleSize));
            }
        } else {
            sampleSize = 1;
        }

        final Options options = Image.highQualityARGBOptions();
        options.inSampleSize = sampleSize;
        return options;
    }

    /**
     * Sets a boolean field of the options by reflection, remembering fields
     * that are unavailable so they are skipped on later calls.
     */
    public static void setOptionBoolean(Options options, String fieldName, boolean value) {
        Boolean callSuccess = reflectionCallSuccess.get(fieldName);
        if (callSuccess != null && !callSuccess) {
            logger.debug("Skipping change to Options." + fieldName + " (unavailable).");
        } else {
            Class<?> theClass = BitmapFactory.Options.class;
            try {
                Field field = theClass.getField(fieldName);
                field.setBoolean(options, value);
                callSuccess = true;
                logger.debug("Options." + fieldName + " set to " + value);
            } catch (NoSuchFieldException e) {
                logger.error("No such field: Options." + fieldName, e);
                callSuccess = false;
            } catch (IllegalAccessException e) {
                logger.error("Illegal access: Options." + fieldName, e);
                callSuccess = false;
            } finally {
                // Stores the outcome whether setting the field succeeded or failed, so a missing
                // field is only looked up once.
                reflectionCallSuccess.put(fieldName, callSuccess);
            }
        }
    }
}
