/*
 * Static helpers for Android camera setup. Two methods reach Display.getRotation and
 * Camera.setDisplayOrientation through reflection and fall back to 0 or false when the call fails.
 * The rest read the default display's size and sort width/height pairs into landscape order, so
 * aspect ratios come out as long side over short side. The methods share no state besides the
 * logger and can be called in any order.
 */
package com.bellazo.android.commons.camera;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Display;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support class used for camera operations.  Some methods in this class utilize reflection 
 * to retrieve methods that may be unavailable on older API levels.
 */
public class CameraSupport {
       
    private static final Logger logger = 
        LoggerFactory.getLogger(CameraSupport.class);
    
    /**
     * Compared against the camera's current focus mode string in shouldAutoFocus, along with the
     * macro mode below.
     */
    private static final String FOCUS_MODE_AUTO = "auto";
    
    private static final String FOCUS_MODE_MACRO = "macro";
    
    /**
     * Retrieves activity rotation using reflection to retrieve the getRotation method 
     * in the Display class.
     * @param activity The activity.
     */
    public static int getActivityRotation(Activity activity) {
        // Stays 0 when the reflective lookup or call fails, so callers get rotation 0 instead of
        // an exception.
        int activityRotation = 0;
        Display display = activity.getWindowManager().getDefaultDisplay();
        try {
            Method getRotation = Display.class.getMethod("getRotation");
            // invoke returns the rotation boxed as an Object, so it is cast to Integer and
            // unboxed.
            activityRotation = (Integer) getRotation.invoke(display);            
        } catch (Exception e) {
            logger.warn("Method unavailable: getRotation");
        }
        return activityRotation;
    }
    
    /**
     * Calls the setDisplayOrientation method in the Camera class using reflection.
     * @param camera The camera.
     * @param degrees The degrees to rotate
     */
    public static boolean setDisplayOrientation(Camera camera, int degrees) {
        boolean success = false;
        try {
            Method setDisplayOrientation = Camera.class.getMethod(
                    "setDisplayOrientation", 
                    new Class[] { Integer.TYPE });
            setDisplayOrientation.invoke(camera, new Object[] { Integer.valueOf(degrees) });
            // Set only after invoke returns without throwing, so a false result means the rotation
            // was not applied.
            success = true;
            logger.debug("Called setDisplayOrientation successfully: degrees=" + degrees);
        } catch (Exception e) {
            logger.warn("Failed to call setDisplayOrientation. Will use approach for older " +
                "API level (< level 8).");
        }
        return success;
    }
    
    /**
     * Calling equals on the constants makes a null focus mode return false instead of throwing.
     */
    public static boolean shouldAutoFocus(String currentFocusMode) {
        return FOCUS_MODE_AUTO.equals(currentFocusMode) || 
            FOCUS_MODE_MACRO.equals(currentFocusMode);
    }
    
    public static float getDisplayAspectRatio(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        logger.debug("Display size is: " + display.getWidth() + "x" + display.getHeight());
        // Height over width, not normalized: a 480x800 display gives about 1.667, while 800x480
        // gives 0.6.
        float displayAspRatio = (float) display.getHeight() / (float) display.getWidth();
        return displayAspRatio;
    }
    
    public static Rect getDisplaySize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Anchored at the origin, so width() and height() equal the display dimensions.
        Rect displaySize = new Rect(0, 0, display.getWidth(), display.getHeight());
        return displaySize;
    }

    public static float getAspectRatio(Camera.Size dimens) {
        return getAspectRatio(dimens.width, dimens.height);
    }
    
    public static int landscapeWidth(Camera.Size dimens) {
        return landscapeWidth(dimens.width, dimens.height);
    }

    public static int landscapeHeight(Camera.Size dimens) {
        return landscapeHeight(dimens.width, dimens.height);
    }

    public static int landscapeWidth(Rect dimens) {
        return landscapeWidth(dimens.width(), dimens.height());
    }

    public static int landscapeHeight(Rect dimens) {
        return landscapeHeight(dimens.width(), dimens.height());
    }

    /**
     * The landscape pair puts the longer side as width: 480x640 gives width 640 and height 480.
     */
    public static int landscapeWidth(int width, int height) {
        return Math.max(width, height);
    }

    public static int landscapeHeight(int width, int height) {
        return Math.min(width, height);
    }

    public static float getAspectRatio(int width, int height) {
        float dim1 = (float) width;
        float dim2 = (float) height;
        // Independent of orientation: 720x1280 and 1280x720 both give about 1.778; a zero side
        // divides by zero, giving Infinity or NaN.
        return Math.max(dim1, dim2) / Math.min(dim1, dim2);
    }

    public static boolean withinAspectRatio(float aspRatio, float targetAspRatio, float marginOfErr) {
        // The margin is inclusive: 1.778 against 1.75 with margin 0.05 differs by 0.028 and
        // passes.
        return Math.abs(aspRatio - targetAspRatio) <= marginOfErr;
    }
}
