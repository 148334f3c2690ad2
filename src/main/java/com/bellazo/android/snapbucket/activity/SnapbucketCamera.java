package com.bellazo.android.snapbucket.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.camera.CameraSupport;
import com.bellazo.android.snapbucket.DeviceOrientation;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.RemoteConfiguration;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager.FlashMode;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager.FocusMode;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle all camera initiated events and logic. 
 */
public class SnapbucketCamera {
    // logging
    private static final Logger logger = LoggerFactory.getLogger(SnapbucketCamera.class);
    
    /**
     * Events for the camera.
     */
    public interface SnapbucketCameraClient {
        void onPreviewStateChange(PreviewState status);
        Rect getSurfaceViewSize();
        void onCapturingPicture();
        /**
         * Delivered on the main thread. camera is the instance that produced jpegData.
         */
        void onPictureTaken(byte [] jpegData, Camera camera, DeviceOrientation captureOrientation);
        void onFlashModeChanged(FlashMode newMode);
        DeviceOrientation getOrientation();
        void onFocusModeChanged(FocusMode newMode);
    }
    
    /**
     * State of the CameraPreview
     */
    public enum PreviewState { RUNNING, STOPPED, FAILED }
    
    private Camera camera;                      // camera instance
    private Lock cameraLock = new ReentrantLock();// lock for post/pre camera usage
    private PreviewState previewState = PreviewState.STOPPED; // Current state of looped preview images
    private boolean cameraInitializing;         // indicates we are waiting for initialization and should ignore duplicate open calls
    private boolean takingPicture;              // indicates if we are in the middle of capturing
    private boolean systemStreamMuted;          // indicates STREAM_SYSTEM was muted for the current capture
    /**
     * Computed once by calcOptimalPhotoSize and also reported with auto-focus tracking.
     */
    private Size cameraPhotoSize;   // Camera's best choice for photo res
    
    private Size cameraPreviewSize; // Camera's best choice for preview res
    /**
     * Compared with RemoteConfiguration's last check time to decide whether cameraPreviewSize is
     * still valid.
     */
    private long previewSizeCalcTime; // Last time we calculated preview size
    
    private Handler handler;                    // for sending events to UI
    private SnapbucketCameraClient client;      // Client that wants to know about our events
    private Activity activity;
    
    private DeviceOrientation captureOrientation = DeviceOrientation.UPRIGHT; // orientation at time capture is pressed

    /**
     * @param activity activity owning the camera
     * @param client receiver of camera events
     */
    public SnapbucketCamera(Activity activity, SnapbucketCameraClient client) {
        this.activity = activity;
        this.client = client;
        // Bound to the main looper, so every client callback runs on the UI thread, in the order
        // it was posted, whatever thread raised it.
        handler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * Start up the camera.  This should be called only when the app has
     * resumed and the layout has been finished.
     */
    public void startCamera(final SurfaceHolder holder) {
        cameraLock.lock();
        try {
            if (shouldInitialize()) {
                logger.debug("Starting camera.");
                
                // Ignore calling open again
                cameraInitializing = true;
                    
                new CameraOpenAsync() {
                    @Override
                    protected void onPostExecute(Void result) {
                        // Runs on the UI thread after doInBackground returns, including when it
                        // failed, so another start is allowed afterwards.
                        cameraInitializing = false;
                    }
                }.execute(holder);
            }
        } finally {
            cameraLock.unlock();
        }
    }
    
    /**
     * Stop the camera.
     */
    public void stopCamera(boolean release) {
        cameraLock.lock();
        try {
            // STOPPED is posted even when there is no camera, so the client always gets the event.
            notifyPreviewStateChange(PreviewState.STOPPED);
            
            if (camera == null) {
                return;
            }
    
            logger.debug("Stopping camera.");
            
            // stopPreview is called only from RUNNING. A FAILED preview keeps its state.
            if (previewState == PreviewState.RUNNING) {
                camera.stopPreview();
                previewState = PreviewState.STOPPED;
            }
            
            // Without release the camera stays open, and the next start reuses it.
            if (release) {
                camera.release();
                camera = null;
            }
            
            // A stopped capture may never deliver its JPEG callback, so restore the stream here.
            if (takingPicture && systemStreamMuted) {
                AudioManager audMan = (AudioManager)activity.getApplicationContext().getSystemService(Activity.AUDIO_SERVICE);
                audMan.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                systemStreamMuted = false;
            }
            
            takingPicture = false;
        } finally {
            cameraLock.unlock();
        }
    }
    
    /**
     * @return if we are taking a picture.
     */
    public boolean isTakingPicture() {
    	return takingPicture;
    }
    
    /**
     * Ask the camera to take a picture.
     * 
     * {@link SnapbucketCameraClient#onPictureTaken(byte[], Camera, DeviceOrientation)} will receive the result.
     */
    public void takePicture() {

        cameraLock.lock();
        try {
            // Don't take a picture if the camera is not running
            if (camera == null) {
                logger.debug("No camera available to take picture.");
                return;
            } 
            
            // possible if this method is called too quickly (before callback has been invoked)
            if (takingPicture) {
                logger.debug("Already taking picture, ignoring duplicate request.");
                return;
            }
            
            // Set under cameraLock before focusing or capturing, so a second takePicture during
            // the focus or capture is ignored.
            takingPicture = true;
            notifyCapturingPicture();
            
            // if we are in an auto focus mode, focus and then
            // capture. Otherwise capture
            String focusMode = SnapbucketPreferenceManager.getFocusMode();
            if (CameraSupport.shouldAutoFocus(focusMode)) {
                logger.debug("Auto focusing...");
                
                try {
                    // The picture is captured from the focus callback whether or not focus
                    // succeeded. takingPicture stays true until the JPEG callback or stopCamera
                    // clears it.
                    camera.autoFocus(new AutoFocusCallback() {
                        public void onAutoFocus(boolean success, Camera camera) {
                            if (!success) {
                                logger.warn("Auto focus failed.");
                            }
                            SnapbucketTracking.trackAutoFocus(success, cameraPhotoSize, cameraPreviewSize);
                            capturePicture();
                        }
                    });
                } catch (RuntimeException e) {
                    // if we fail auto focus for some reason, just take the picture w/o
                    // the focus being ready
                    logger.warn("Auto focus failed.");
                    SnapbucketTracking.trackAutoFocus(false, cameraPhotoSize, cameraPreviewSize);
                    // This path calls capturePicture while this thread still holds cameraLock.
                    // ReentrantLock allows the nested lock.
                    capturePicture();
                }
            } else {
                capturePicture();
            }
        } finally {
            cameraLock.unlock();
        }
    }
    
    /**
     * @return true if camera is currently in the process of starting.
     */
    public boolean isInitializing() {
        return cameraInitializing;
    }
    
    /**
     * @return if the preview is running.
     */
    public boolean isPreviewRunning() {
        return previewState == PreviewState.RUNNING;
    }
    
    /**
     * @return current flash mode.
     */
    public FlashMode getFlashMode() {
        String flashMode = SnapbucketPreferenceManager.getFlashMode();
        return FlashMode.fromAndroidName(flashMode);
    }
    
    /**
     * @return current focus mode.
     */
    public FocusMode getFocusMode() {
        String focusMode = SnapbucketPreferenceManager.getFocusMode();
        return FocusMode.fromAndroidName(focusMode);
    }
    
    /**
     * Tells the cam to adjust the flash mode to the
     * next value in the list. 
     * 
     * Values will be notified out via {@link SnapbucketCameraClient#onFlashModeChanged(FlashMode)}
     */
    public void nextFlashMode() {
        if (camera == null) {
            return;
        }
        
        // Loop until we find a flash mode that is available
        String flashMode = SnapbucketPreferenceManager.getFlashMode();
        FlashMode oldMode = FlashMode.fromAndroidName(flashMode);
        FlashMode newMode = null;
        int current = oldMode.ordinal();
        // The loop runs at most once per mode. With three modes and the current one at index 2, it
        // tries 0, 1 and 2. If no other mode is available, newMode ends back at oldMode.
        for (int i=0; i<SnapbucketPreferenceManager.FlashMode.values().length; i++) {
            // Advance to next available mode
            current++;
            if (current >= FlashMode.values().length) {
                current = 0;
            }
            newMode = FlashMode.values()[current];
            if (newMode.isAvailable()) {
                break;
            }
            logger.debug("Flash mode \"" + newMode.getAndroidName() + "\" unavailable, trying next option.");
        }
        
        // Null means nothing else available
        if (newMode != null) {
			// reset flash mode on the camera
            SnapbucketPreferenceManager.setFlashMode(newMode);
	        cameraLock.lock();
	        try {
	            Parameters p = camera.getParameters();
	            // adjustParameters runs the flash selection again, so a mode the camera doesn't
	            // report is replaced before setParameters.
	            adjustParameters(p);
	            camera.setParameters(p);
	        } finally {
	            cameraLock.unlock();
	        }
	        
	        // Notify the conroller so it updates the ui
	        notifyFlashModeChange(newMode);
        }
    }
    
    /**
     * Tells the cam to adjust the focus mode to the
     * next value in the list. 
     * 
     * Values will be notified out via {@link SnapbucketCameraClient#onFocusModeChanged(FocusMode)}
     */
    public void nextFocusMode() {
      if (camera == null) {
          return;
      }
      
      // Loop until we find a focus mode that is available
      String focusMode = SnapbucketPreferenceManager.getFocusMode();
      FocusMode oldMode = FocusMode.fromAndroidName(focusMode);
      FocusMode newMode = null;
      int current = oldMode.ordinal();
      // The loop runs at most once per mode. If no other mode is available, newMode ends back at
      // oldMode.
      for (int i=0; i<SnapbucketPreferenceManager.FocusMode.values().length; i++) {
          // Advance to next available mode
          current++;
          if (current >= FocusMode.values().length) {
              current = 0;
          }
          newMode = FocusMode.values()[current];
          if (newMode.isAvailable()) {
              break;
          }
          logger.debug("Focus mode \"" + newMode.getAndroidName() + "\" unavailable, trying next option.");
      }

      // Null means nothing else available
      if (newMode != null) {
			// reset focus mode on the camera
          SnapbucketPreferenceManager.setFocusMode(newMode);
          cameraLock.lock();
	      try {
	          Parameters p = camera.getParameters();
	          // adjustParameters runs the focus selection again, so an unsupported choice is
	          // replaced before setParameters.
	          adjustParameters(p);
	          camera.setParameters(p);
	      } finally {
	          cameraLock.unlock();
	      }
	      
	      // Notify the conroller so it updates the ui
	      notifyFocusModeChange(newMode);
      }
    }
    
    /**
     * @return true if we should call open
     */
    private boolean shouldInitialize() {
        // STOPPED and FAILED both allow a start; RUNNING, an open already in progress, or a
        // finishing activity do not.
        return !isPreviewRunning() && !isInitializing() && !activity.isFinishing();
    }
    
    /**
     * Initiates actually capturing a picture.
     */
    private void capturePicture() {
        cameraLock.lock();
        try {
            if (camera == null) {
                logger.debug("No camera available to take picture.");
                return;    
            }

            logger.debug("Taking picture...");

            // Orientation is read here, after any auto focus has completed, and is passed along
            // with the JPEG data.
            captureOrientation = client.getOrientation();

            final Context ctx = activity.getApplicationContext();
            final boolean shutterSoundEnabled = SnapbucketPreferenceManager.isShutterSoundEnabled();
            
            // If we have no shutter sound desired, mute all noises for the moment.
            if (!shutterSoundEnabled) {
                AudioManager audMan = (AudioManager)ctx.getSystemService(Activity.AUDIO_SERVICE);
                // STREAM_SYSTEM is muted here and unmuted in the JPEG callback below, or in
                // stopCamera if the capture is stopped, so the calls must stay paired.
                audMan.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                systemStreamMuted = true;
            }
            
            // Take the Picture
            camera.takePicture(null, null, null, new PictureCallback() {
                public void onPictureTaken(byte[] data, Camera camera) {
                    // Set stream mute back.
                    if (!shutterSoundEnabled && systemStreamMuted) {
                        AudioManager audMan = (AudioManager)ctx.getSystemService(Activity.AUDIO_SERVICE);
                        audMan.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                        systemStreamMuted = false;
                    }
                    
                    // Cleared before the result is posted, so the client can start another capture
                    // from onPictureTaken.
                    takingPicture = false;
                    notifyPictureTaken(data, camera, captureOrientation);
                }
            });
        } finally {
            cameraLock.unlock();
        }
    }

    /**
     * Determine the features supported by this device and store
     * their availability on the preference modes.
     * 
     * @param p
     */
    private void checkSupportedFeatures(Parameters p) {
        // flash modes
        List <String> flashModes = p.getSupportedFlashModes();
        
        /* NOTE: Camera.Parameters#getSupportedFlashModes can return null.
         * Instead of requiring a null check by clients
         * we just assume that "off" should always be supported.
         */
        if (flashModes == null) {
            // With no reported flash modes, only "off" is treated as available and every other
            // flash mode is marked unavailable.
            flashModes = new ArrayList<String>(1);
            flashModes.add("off");
        }
        
        for(FlashMode mode : FlashMode.values()) {
            if (!flashModes.contains(mode.getAndroidName())) {
                mode.setAvailable(false);
                logger.info("Flash mode unavailable: " + mode.getAndroidName());
            } else {
                mode.setAvailable(true);
            }
        }
        
        // focus modes
        List <String> focusModes = p.getSupportedFocusModes();
        // With no reported focus modes, the availability flags keep whatever values they had
        // before.
        if (focusModes != null) {
          for(FocusMode mode : FocusMode.values()) {
              if (!focusModes.contains(mode.getAndroidName())) {
                  mode.setAvailable(false);
                  logger.info("Focus mode unavailable: " + mode.getAndroidName());
              } else {
                  mode.setAvailable(true);
              }
          }
        }
    }
    
    
    /**
     * Sets up our optimal preferences for this camera instance. When possible, the 
     * Android defaults will allow us to omit setting a value on Camera.Parameters. 
     * Otherwise, we require specific values whenever they are available. 
     * 
     * Anything that is not set on Parameters will revert back to the Camera default.
     * 
     * @param p
     */
    private void adjustParameters(Parameters p) {
        // check supported features (flash, focus, etc.)
        checkSupportedFeatures(p);
        
        // Choose our Flash Mode
        String flashMode = determineFlashMode(p);
        if (flashMode != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using flash mode: " + flashMode);
            }
            p.setFlashMode(flashMode);
        }
        
        // Choose our Focus Mode
        String focusMode = determineFocusMode(p);
        if (focusMode != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using focus mode: " + focusMode);
            }
            p.setFocusMode(focusMode);
        }
        
        // Apply the preferred display orientation
        int displayOrientation = SnapbucketPreferenceManager.getDisplayOrientation();
        if (SnapbucketApp.isFroyoOrBetter()) {
            logger.debug("Using 2.2 display orientation call.");
            // Uses the camera field rather than p, so camera must already be assigned when
            // adjustParameters runs.
            CameraSupport.setDisplayOrientation(camera, displayOrientation);
        }
        
        // Choose image size
        Camera.Size photoSize = calcOptimalPhotoSize(p);
        if (photoSize != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Size selection for photo is: " + 
                         photoSize.width + "x" + photoSize.height);
            }
            p.setPictureSize(photoSize.width, photoSize.height);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("No appropriate photo size found.");
            }
        }
        
        // Choose preview size
        Camera.Size previewSize = calcOptimalPreviewSize(p);
        if (previewSize != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Size selection for preview is: " + 
                         previewSize.width + "x" + previewSize.height);
            }
            p.setPreviewSize(previewSize.width, previewSize.height);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("No appropriate preview size found.");
            }
        }
        
        // Desired format
        p.setPictureFormat(PixelFormat.JPEG);
        
        // get the best available quality setting offered by the device
        p.setJpegQuality(100);
    }
    
    /**
     * @param p
     * @return the desired flash mode or null if none found.
     */
    private String determineFlashMode(Parameters p) {
        
        List<String> modes = p.getSupportedFlashModes();
        String chosenMode = null;
        String desiredMode = SnapbucketPreferenceManager.getFlashMode();
        
        // Check if we are already using the desired mode
        if (modes != null && modes.contains(desiredMode)) {
            chosenMode = desiredMode;
        }
        else if (modes != null && !modes.isEmpty()) {
            // Prefer auto mode
            if (!modes.contains(FlashMode.AUTO.getAndroidName())) {
                for (String mode : modes) {
                    if (FlashMode.weSupport(mode)) {
                        chosenMode = mode;
                        break;
                    }
                }
            }
            else {
                chosenMode = FlashMode.AUTO.getAndroidName();
            }
        }
        
        // Whenever the chosen mode differs from the preference, including when none is chosen, the
        // preference is overwritten and the client is told. The stored setting therefore follows
        // what this camera supports.
        if(chosenMode == null || !chosenMode.equals(desiredMode)) {
            FlashMode fm = FlashMode.fromAndroidName(chosenMode);
            SnapbucketPreferenceManager.setFlashMode(fm);
            notifyFlashModeChange(fm);
        }
        
        return chosenMode;
    }
    
    /**
     * Uses the preferred focus mode when supported, otherwise auto,
     * otherwise the first supported mode we know.
     * 
     * @param p
     * @return the desired focus mode, as supported by this device.
     */
    private String determineFocusMode(Parameters p) {
        List<String> modes = p.getSupportedFocusModes();
        String chosenMode = null;
        String desiredMode = SnapbucketPreferenceManager.getFocusMode();
        
        // Check if we are already using the desired mode
        if (modes != null && modes.contains(desiredMode)) {
        	chosenMode = desiredMode;
        }
        else if (modes != null && !modes.isEmpty()){
			// Prefer auto mode
			if (!modes.contains(FocusMode.AUTO.getAndroidName())) {
				for (String mode : modes) {
                    if (FocusMode.weSupport(mode)) {
                        chosenMode = mode;
                        break;
                    }
                }
			}
			else {
				chosenMode = FocusMode.AUTO.getAndroidName();
			}
        }
        
        // Same rule as for flash. When the device reports no focus modes, chosenMode stays null
        // and the focus mode on Parameters is left at the camera default.
        if(chosenMode == null || !chosenMode.equals(desiredMode)) {
            FocusMode fm = FocusMode.fromAndroidName(chosenMode);
            SnapbucketPreferenceManager.setFocusMode(fm);
            notifyFocusModeChange(fm);
        }
        return chosenMode;
    }
    
    /**
     * Find the optimal size for a full size photo out of a camera
     * picture sizes.
     * 
     * @param parameters
     * @return calculated Camera.Size that is optimal.
     */
    private Size calcOptimalPhotoSize(Parameters parameters) {
    	
    	// Cached value?
    	if (cameraPhotoSize != null) {
    		// cameraPhotoSize is never reset in this class, so the first result, and its effect on
    		// the final image size, lasts for the life of this instance.
    		return cameraPhotoSize;
    	}
    	
        List <Size> sizes = parameters.getSupportedPictureSizes();
        Size winner = null;
        Size winnerSmaller = null;
        Size winnerSmallest = null;
        
        // We don't want an image bigger than this
        int thresholdSize = 4195328;
        
        // If we are resizing, we don't need this big an image. Desired megapixels are
        // square the size needed for the image
        int desiredSize = SnapbucketApp.getFinalImageSize() * SnapbucketApp.getFinalImageSize();

        for (Size s : sizes) {
        	if (logger.isDebugEnabled()) {
                logger.debug("Checking photo size compatibility: " + s.width + "x" + s.height);
            }
        	
            // Four times the pixel count must stay within the threshold
            int mp = s.width * s.height;
            // A size can become the winner only when four times its pixel count fits the
            // threshold. 4195328 / 4 = 1,048,832 pixels, so 1024x1024 (1,048,576) qualifies and
            // 1280x960 (1,228,800) does not. As a result, a winner exists only when desiredSize is
            // at most 1,048,832.
            boolean meetsRequirements = (mp*4 <= thresholdSize);
            
            // Despite its name, winnerGreaterRes is true when there is no winner yet or when this
            // size has fewer pixels than the current winner, and only if it meets the threshold.
            // Across the loop this keeps the smallest qualifying size at or above desiredSize.
            boolean winnerGreaterRes = (winner == null ? true : mp < (winner.width*winner.height)) &&
                meetsRequirements;
            
            // Prefer the smallest resolution at or above the desired size that
            // stays within the threshold. Downscaling yields better quality than upscaling.
            if (mp >= desiredSize && winnerGreaterRes) {
                winner = s;
            }
            
            // Track the largest resolution at or below the desired size in
            // case we don't have anything higher than desired size.
            if (mp <= desiredSize) {
                if (winnerSmaller == null) {
                    winnerSmaller = s;
                }
                else if (mp > (winnerSmaller.width * winnerSmaller.height)) {
                    winnerSmaller = s;
                }
            }
            
            // Track the smallest option overall in case
            // we have no choices that satisfy one of the requirements above
            if (winnerSmallest == null) {
                winnerSmallest = s;
            }
            else if (mp < (winnerSmallest.width * winnerSmallest.height)) {
                winnerSmallest = s;
            }
        }
 
        // Fallback order is winner, then winnerSmaller, then winnerSmallest. The two fallbacks
        // ignore the threshold. Example with desiredSize 1,000,000 and sizes 1280x960 and
        // 1024x768: 1280x960 fails the threshold, so the result is winnerSmaller, 1024x768.
        cameraPhotoSize = null;
        
        // Finalize on a size
        if (winner != null) {
        	cameraPhotoSize = winner;
        }
        else if (winnerSmaller != null) {
        	cameraPhotoSize = winnerSmaller;
        }
        else {
        	cameraPhotoSize = winnerSmallest;
        }
        
        // If we have a desired size larger than the full size photo, 
        // adjust the size.
        int newFinalSize = Math.min(
        		SnapbucketApp.getFinalImageSize(), 
        		Math.max(cameraPhotoSize.width, cameraPhotoSize.height));
        // This lowers the app-wide final image size to the photo's longer side and never raises
        // it. Example: final 1200 with a 1024x768 photo gives 1024, while final 1000 stays 1000.
        // Because cameraPhotoSize is cached, this runs only on the first calculation.
        SnapbucketApp.setFinalImageSize(newFinalSize);
    
        return cameraPhotoSize;
    }
    
    /**
     * Pick a preview size. 
     * 
     * Try to find a preview size in the list that matches the size of the display
     * exactly.  If none exists, find the one that best matches the display aspect ratio.
     * 
     * @param parameters
     * @return calculated Camera.Size that is optimal. 
     */
    private Size calcOptimalPreviewSize(Parameters parameters) {
    	
    	// Reuse the cached size until the remote configuration has been checked again.
    	if (cameraPreviewSize != null && previewSizeCalcTime > RemoteConfiguration.getInstance().getLastCheckTime()) {	
        	return cameraPreviewSize;
    	}
    	
        logger.debug("Recalculating optimal preview size.");
         
        List <Size> camSizes = parameters.getSupportedPreviewSizes();
        
        // Drop preview sizes that are blacklisted in the remote configuration
        Set<RemoteConfiguration.Size> blacklist = RemoteConfiguration.getInstance().getPreviewSizeBlacklist();
        // Blacklisted sizes are removed from the list before both the exact match and the
        // aspect-ratio search, so neither can pick them. Matching is by width and height through
        // RemoteConfiguration.Size.
        Iterator<Size> sizeIter = camSizes.iterator();
        while(sizeIter.hasNext()) {
            Size camSize = sizeIter.next();
            float ar = CameraSupport.getAspectRatio(camSize);
            logger.debug("Checking blacklist for preview size: " + camSize.width + "x" + camSize.height + ", ar: " + ar);
            RemoteConfiguration.Size mySize = new RemoteConfiguration.Size(camSize.width, camSize.height);
            if (blacklist.contains(mySize)) {
                logger.info("Preview size ignored because it is blacklisted: " + camSize.width + "x" + camSize.height);
                sizeIter.remove();
            }
        }
        
        // Try to find a size that matches the display exactly
        Rect rect = CameraSupport.getDisplaySize(activity);
        Size winner = getExactSize(camSizes, rect);
        
        // Figure out "best" preview resolution
        if (winner == null) {
            float targetAspectRatio = CameraSupport.getDisplayAspectRatio(activity);
            logger.debug("Target aspect ratio is: " + targetAspectRatio);
            winner = calcBestSizeForAR(camSizes, targetAspectRatio);
        }
        
        // Message it
        if (winner == null) {
            logger.debug("No usable preview size found.");
        }
        else if (logger.isDebugEnabled()){
            float winnerAR = CameraSupport.getAspectRatio(winner);
            logger.debug("Preview size selected is: " + winner.width + "x" + winner.height + ", ar: " + winnerAR);
        }
        
        cameraPreviewSize = winner;
        previewSizeCalcTime = System.currentTimeMillis();
        
        return cameraPreviewSize;
    }
    
    /**
     * Find the size whose aspect ratio is closest to the target.
     * 
     * @param sizes
     * @param targetAR
     * @return a Size object with the closest aspect ratio to the target,
     * or null if there are no sizes
     */
    private Size calcBestSizeForAR(List<Size> sizes, float targetAR) {
        
        // Tries to find best aspect ratio first, then the best resolution.
        List<Size> bestARs = new ArrayList<Size>();
        Size bestARSize = null;
        for (Size s : sizes) {
            int w = CameraSupport.landscapeWidth(s);
            int h = CameraSupport.landscapeHeight(s);
            float ar = CameraSupport.getAspectRatio(s);
            if (bestARSize == null) {
                bestARSize = s;
                bestARs.add(s);
                logger.debug("Analyzing: starting with this preview size: " + w + "x" + h + ", ar: " + ar);
                continue;
            }

            float bestAR = CameraSupport.getAspectRatio(bestARSize);
            // Aspect ratios are compared by absolute distance from the target. Ties need exactly
            // equal float distances; they are collected in bestARs, and a strictly closer ratio
            // restarts the list.
            float best = Math.abs(targetAR - bestAR);
            float current = Math.abs(targetAR - ar);
            
            if (current == best) {
                bestARs.add(s);
                continue;
            }
            else if (current < best) {
                bestARSize = s;
                bestARs.clear();
                bestARs.add(s);
                logger.debug("Analyzing: found better aspect ratio: " + w + "x" + h + ", ar: " + ar);
                continue;
            }
            logger.debug("Analyzing: current size has equal or worse aspect ratio, skipping: " + w + "x" + h + ", ar: " + ar);
        }
        
        Size bestResSize = null;
        // Second pass over the sizes tied on aspect ratio. A later size replaces the current best
        // only when it is at least as large in both dimensions. An empty input list returns null.
        for (Size s : bestARs) {
            int w = CameraSupport.landscapeWidth(s);
            int h = CameraSupport.landscapeHeight(s);
            float ar = CameraSupport.getAspectRatio(s);
            if (bestResSize  == null) {
                bestResSize = s;
            }
            else if (w >= bestResSize.width && h >= bestResSize.height) {
                bestResSize = s;
            }
            else {
                logger.debug("Analyzing: size is smaller than best option, skipping: " + w + "x" + h + ", ar: " + ar);
            }
            
            if (bestResSize != null) {
                logger.debug("Analyzing: best option so far: " + w + "x" + h + ", ar: " + ar);    
            }
        }
        
        return bestResSize;
    }
    
    private Size getExactSize(List <Size> sizes, Rect rect) {
        Size winner = null;
        
        // The display rect and each camera size both go through landscapeWidth/landscapeHeight, so
        // they are compared in the same orientation. The first exact match wins, and null means
        // none matched.
        int w = CameraSupport.landscapeWidth(rect);
        int h = CameraSupport.landscapeHeight(rect);
        for(Size s : sizes) {
            int width = CameraSupport.landscapeWidth(s);
            int height = CameraSupport.landscapeHeight(s);
            if (width == w && height == h) {
                winner = s;
                break;
            }
        }
        
        return winner;
    }
    
    /**
     * Send event to UI that the state of the preview has changed.
     * 
     * @param previewState status of preview
     */
    private void notifyPreviewStateChange(final PreviewState previewState)
    {
        Runnable notification = new Runnable() {
            public void run() {
                client.onPreviewStateChange(previewState);
            }
        };
        handler.post(notification);
    }
    
    /**
     * Notify the controler we are in the middle of capturing 
     * an image.
     */
    private void notifyCapturingPicture() {
        Runnable notification = new Runnable() {
            public void run() {
                client.onCapturingPicture();
            }
        };
        handler.post(notification);
    }
    
    /**
     * Notifies the listener a picture has been taken. 
     */
    private void notifyPictureTaken(final byte[] jpegData, final Camera camera, final DeviceOrientation captureOrientation) {
        Runnable notification = new Runnable() {
            public void run() {
                client.onPictureTaken(jpegData, camera, captureOrientation);
            }
        };
        handler.post(notification);
    }
    
    /**
     * Notifies the listener the flash mode has changed.
     * @param flashMode - new flash mode
     * @see SnapbucketCamera
     */
    private void notifyFlashModeChange(final FlashMode flashMode) {
        Runnable notification = new Runnable() {
            public void run() {
                client.onFlashModeChanged(flashMode);
            }
        };
        handler.post(notification);
    }
    
    private void notifyFocusModeChange(final FocusMode focusMode) {
        Runnable notification = new Runnable() {
            public void run() {
                client.onFocusModeChanged(focusMode);
            }
        };
        handler.post(notification);
    }
    
    /**
     * Opens the camera and starts the preview on a background thread.
     */
    private class CameraOpenAsync extends AsyncTask<SurfaceHolder, Void, Void> {

        private SurfaceHolder holder;
        
        @Override
        protected Void doInBackground(SurfaceHolder... params) {
            holder = params[0];
            // The lock is held for the whole open-and-start sequence, so stopCamera and
            // takePicture block until it finishes.
            cameraLock.lock();
            try {
                // A camera kept by stopCamera(false) is reused here instead of being opened again.
                if (camera == null) {
                    notifyPreviewStateChange(PreviewState.STOPPED);
                    try {
                        logger.debug("Opening camera...");
                        camera = Camera.open();
                    } catch(Exception e) {
                        logger.error("Failed to open the Camera: " + e.getMessage(), e);
                        showInitFailToast();
                        notifyPreviewStateChange(PreviewState.FAILED);
                    }
                }
                
                if (camera != null) {
                    logger.debug("Starting camera preview...");
                    
                    // Parameters are applied before the preview display is set and the preview
                    // started, so preview and picture sizes are in place when the preview begins.
                    Parameters p = camera.getParameters();
                    adjustParameters(p);
                    camera.setParameters(p);
                    
                    try {
                        // A failure here is only logged, and startPreview is still attempted.
                        camera.setPreviewDisplay(holder);
                    } catch (IOException e) {
                        logger.error("Failed to set preview display.", e);
                    }

                    try {
                        camera.startPreview();
                        previewState = PreviewState.RUNNING;
                    }
                    catch(RuntimeException e) {
                        // FAILED is reported to the client and, unlike RUNNING, still lets
                        // startCamera try again.
                        previewState = PreviewState.FAILED;
                        SnapbucketTracking.event("preview_init_failed");
                    }

                    // Wipe object leftovers
                    holder = null;
                    notifyPreviewStateChange(previewState);
                }

            } catch(RuntimeException e) {
                // Last ditch
                logger.error("Failed to initialize camera.",e);
                // This path posts no preview state change, so the client sees only the STOPPED
                // posted before opening.
                showInitFailToast();
                return null;
            } finally {
                cameraLock.unlock();
            }
            
            return null;
        }
    }
    
    /**
     * Display a toast indicating failure to open the camera
     */
    private void showInitFailToast() {
        
        Runnable r = new Runnable() {
            public void run() {
                Toast.makeText(
                		Host.getInstance().getAppContext(), 
                		R.string.camera_init_failed, 
                		Toast.LENGTH_LONG).show();
            }
        };
        
        // Call from ui thread
        Handler h = new Handler(Looper.getMainLooper());
        h.post(r);
    }
}
