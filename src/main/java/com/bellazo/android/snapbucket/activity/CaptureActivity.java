/*
 * Starting the camera needs a live preview surface, and the hasSurface flag tracks it. Whichever
 * of surfaceCreated and onResume finds the surface ready calls startCamera, and onPause or
 * surfaceDestroyed stops it. The SnapbucketCamera client callbacks drive the capture button and
 * controls: preview state enables the button, onCapturingPicture blocks navigation and closes the
 * shutter, and onPictureTaken saves the JPEG in a SaveCaptureTask. On success the shared
 * SnapbucketState is refilled with the new picture and PersonalizeActivity opens. On failure
 * navigation is unblocked and an error dialog is shown.
 */
package com.bellazo.android.snapbucket.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.dialog.FirstUseDialogManager;
import com.bellazo.android.commons.legal.LegalManager;
import com.bellazo.android.commons.location.GeoData;
import com.bellazo.android.snapbucket.DeviceOrientation;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketState;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager.FlashMode;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager.FocusMode;
import com.bellazo.android.snapbucket.dialog.WelcomeDialog;
import com.bellazo.android.snapbucket.service.SnapsManager;
import com.bellazo.android.snapbucket.storage.ImageStorage;
import com.bellazo.android.snapbucket.task.SaveCaptureTask;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The camera screen and the app's launcher: shows the camera preview, takes the picture with
 * b_capture, and hands it to PersonalizeActivity through the shared SnapbucketState.
 */
public class CaptureActivity extends BaseSnapbucketFragmentActivity implements
		SnapbucketCamera.SnapbucketCameraClient, SurfaceHolder.Callback {
	private static final Logger logger = LoggerFactory.getLogger(CaptureActivity.class);

	/**
	 * Returned by getSource and passed to FirstUseDialogManager.check, so the welcome flow knows
	 * which screen asked.
	 */
	private static final String SOURCE = "capture";
	/**
	 * Shown through the framework's managed showDialog and onCreateDialog, while DIALOG_WELCOME
	 * goes through the DialogFragment path of BaseFragmentActivity; the two ids only need to
	 * differ within their own path.
	 */
	private static final int DIALOG_PREVIEW_INIT_FAILED = 1;
	private static final int DIALOG_WELCOME = 2;

	private SnapbucketCamera camera;
	private SurfaceView svCamera;
	private ImageButton bFlash;
	private ImageButton bFocus;
	private ImageView ivShutterLeft;
	private ImageView ivShutterRight;
	/**
	 * True from surfaceCreated until surfaceDestroyed; onResume checks it because startCamera
	 * needs a holder whose surface exists.
	 */
	private boolean hasSurface;

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance and closes the screens above it. With
	 * flipAnimation, the system transition is turned off and the "flip_animation" extra is set
	 * instead.
	 */
	public static Intent makeIntent(Context ctx, boolean flipAnimation) {
		Intent intent = new Intent(ctx, CaptureActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (flipAnimation) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("flip_animation", true);
		}
		return intent;
	}

	public static void startActivity(Context ctx, boolean flipAnimation) {
		ctx.startActivity(makeIntent(ctx, flipAnimation));
	}

	@Override
	public String getSource() {
		return SOURCE;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		inflateBottomNavButtons();

		svCamera = (SurfaceView) findViewById(R.id.sv_camera);
		bFlash = (ImageButton) findViewById(R.id.b_flash);
		bFocus = (ImageButton) findViewById(R.id.b_focus);
		ivShutterLeft = (ImageView) findViewById(R.id.iv_shutter_left);
		ivShutterRight = (ImageView) findViewById(R.id.iv_shutter_right);
		bFlash.setOnClickListener(this);
		bFocus.setOnClickListener(this);
		getCaptureButton().setOnClickListener(this);
		// Enabled once the preview runs (onPreviewStateChange).
		getCaptureButton().setEnabled(false);
		svCamera.getHolder().addCallback(this);
		camera = new SnapbucketCamera(this, this);

		// Start-up work runs once per SnapbucketState, not on every re-creation of this screen.
		// The flag is kept in the shared state, so coming back here later skips it.
		SnapbucketState state = getSnapbucketState();
		if (!state.wasAppStarted()) {
			state.setAppStarted(true);
			SnapsManager.getInstance().onAppStart();
			LegalManager.INSTANCE.checkForOffer();
			// The welcome dialog is offered only to users who are not logged in.
			if (!Host.isLoggedIn()) {
				FirstUseDialogManager.check(this, SOURCE, DIALOG_WELCOME);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, getIntent would still return the intent that first created the screen, not
		// the one that just brought it back through CLEAR_TOP.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Undoes what onCapturingPicture left behind: navigation is unblocked and both shutter
		// halves are hidden again.
		startOrientationListener();
		setBlockAllNav(false);
		ivShutterLeft.setVisibility(View.INVISIBLE);
		ivShutterRight.setVisibility(View.INVISIBLE);
		// Sets the flash and focus icons from the camera's current modes, so they are right after
		// a return to this screen.
		onFlashModeChanged(camera.getFlashMode());
		onFocusModeChanged(camera.getFocusMode());
		// If the surface is not ready yet, surfaceCreated will start the camera instead.
		if (hasSurface && !isProcessingSelection()) {
			camera.startCamera(svCamera.getHolder());
		}
	}

	@Override
	protected void onPause() {
		// The camera is stopped before super.onPause, while this screen still holds it.
		camera.stopCamera(true);
		stopOrientationListener();
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		inflateBottomNavOptions(menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing the launcher screen.
		moveTaskToBack(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.b_capture:
			// Ignores taps while a picture is already being taken or before the preview runs, so a
			// double tap does not take two pictures.
			if (!camera.isTakingPicture() && camera.isPreviewRunning()) {
				camera.takePicture();
			}
			break;
		case R.id.b_flash:
			camera.nextFlashMode();
			break;
		case R.id.b_focus:
			camera.nextFocusMode();
			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_PREVIEW_INIT_FAILED) {
			return new android.app.AlertDialog.Builder(this)
					.setTitle(R.string.preview_init_failed_dialog_title)
					.setMessage(R.string.preview_init_failed_dialog_message)
					.setPositiveButton(R.string.preview_init_failed_dialog_b_positive, null).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected DialogFragment onCreateDialogFragment(int id, Bundle args) {
		if (id == DIALOG_WELCOME) {
			// Only the dialog's click listener is supplied here; pressing it opens LoginActivity.
			return WelcomeDialog.asFragment(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LoginActivity.startActivity(CaptureActivity.this);
				}
			});
		}
		return super.onCreateDialogFragment(id, args);
	}

	@Override
	public void onDeviceOrientationChange(int fromOrientation, int toOrientation) {
		// Each of the five controls gets its own animation built from the old and new orientation.
		View[] views = { bFlash, bFocus, getCaptureButton(), getCameraRollButton(), getTipButton() };
		for (View view : views) {
			view.startAnimation(buildAnimation(fromOrientation, toOrientation));
		}
	}

	// SurfaceHolder.Callback

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		// The same isProcessingSelection guard as onResume applies.
		if (!isProcessingSelection()) {
			camera.startCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		// The preview cannot continue once its surface is gone.
		camera.stopCamera(true);
	}

	// SnapbucketCamera.SnapbucketCameraClient

	@Override
	public void onPreviewStateChange(SnapbucketCamera.PreviewState status) {
		// The button is enabled only in RUNNING; any other state disables it. FAILED also shows
		// the preview failure dialog.
		getCaptureButton().setEnabled(status == SnapbucketCamera.PreviewState.RUNNING);
		if (status == SnapbucketCamera.PreviewState.FAILED) {
			showDialog(DIALOG_PREVIEW_INIT_FAILED);
		}
	}

	@Override
	public Rect getSurfaceViewSize() {
		// Uses the view's current size from the origin; for example, a 720 x 1280 view gives
		// Rect(0, 0, 720, 1280).
		return new Rect(0, 0, svCamera.getWidth(), svCamera.getHeight());
	}

	@Override
	public void onCapturingPicture() {
		// Navigation stays blocked until the save fails, when onPostExecute unblocks it, or until
		// the next onResume.
		setBlockAllNav(true);
		getCaptureButton().setEnabled(false);
		ivShutterLeft.setVisibility(View.VISIBLE);
		ivShutterRight.setVisibility(View.VISIBLE);
		ivShutterLeft.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shutter_left_in));
		ivShutterRight.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shutter_right_in));
	}

	@Override
	public void onPictureTaken(byte[] jpegData, Camera camera, final DeviceOrientation captureOrientation) {
		SnapbucketTracking.trackImageCaptured(isPortrait());
		// captureOrientation is final so this anonymous task can read it after the save finishes.
		new SaveCaptureTask(this, ImageStorage.getInstance()) {
			@Override
			protected void onPostExecute(Uri rawPhotoUri) {
				if (!isSuccess()) {
					setBlockAllNav(false);
					showImageProcErrorDialog(getError());
					return;
				}
				SnapbucketState state = getSnapbucketState();
				// Reset first so that no field of an earlier picture or session carries over to
				// the new one.
				state.reset();
				state.setOriginalUri(rawPhotoUri);
				state.setImageSource(SnapbucketState.ImageSource.CAMERA);
				state.setCaptureOrientation(captureOrientation);
				// This may be null if geotagging is off or no fix is known.
				state.setCaptureLocation(getLastLocation());
				PersonalizeActivity.startActivity(CaptureActivity.this);
			}
		}.execute(jpegData);
	}

	@Override
	public void onFlashModeChanged(FlashMode newMode) {
		bFlash.setImageResource(newMode.getIconId());
	}

	@Override
	public DeviceOrientation getOrientation() {
		return getLastOrientation();
	}

	@Override
	public void onFocusModeChanged(FocusMode newMode) {
		bFocus.setImageResource(newMode.getIconId());
	}

	/**
	 * The last known position when geo-tagging is on, else null.
	 */
	private GeoData getLastLocation() {
		if (!SnapbucketPreferenceManager.isGeoTaggingEnabled()) {
			return null;
		}
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The passive provider returns the last fix any app obtained, without starting a new
		// location request; it may return null.
		Location location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		return location == null ? null : GeoData.fromLocation(location);
	}
}
