/*
 * Drives a full capture: sets the camera's supported focus modes, launches the app, binds the
 * image processing service, switches flash and focus once each, takes a photo and checks it in
 * Personalize, then shoots again with an upside-down gravity reading. The checks cover the stored
 * preferences, the button icons, the opened camera's parameters, the photo's folder, its
 * MediaStore row and the pixels of both the file and the preview. The same capture activity takes
 * both shots; it is paused and resumed after the accelerometer is added and before the gravity
 * event is sent.
 */
package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.SnapbucketState;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager.FlashMode;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager.FocusMode;
import com.bellazo.android.snapbucket.service.ImageProcessingService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubdevice.AppHost;
import stubdevice.StandInCamera;

/**
 * One test, where the second shot runs on the state the first shot left.
 */
@RunWith(RobolectricTestRunner.class)
public class TakePhotoTest {

	@Test
	public void setFlashAndFocusThenTakeAPhotoAndSeeItInPersonalize() throws Exception {
		// The device's camera offers three of the four focus modes (no "fixed").
		Camera device = Camera.open();
		// Set on a camera opened and released here, before the app opens one; a single focus click
		// is then expected to land on INFINITY.
		Shadows.shadowOf(device.getParameters()).setSupportedFocusModes("auto", "infinity", "macro");
		device.release();

		ActivityController<? extends Activity> launched = AppHost.launch();
		final Activity capture = launched.get();
		assertTrue(capture instanceof CaptureActivity);
		assertTrue(Host.getInstance().getAppContext() instanceof SnapbucketApp);
		// The system binds the image processing service when the app asks for it.
		SnapbucketApp app = SnapbucketApp.getInstance();
		// Answers the app's bindService request for the image processing service with this
		// service's binder.
		ImageProcessingService service = Robolectric.buildService(ImageProcessingService.class).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ImageProcessingService.class),
				service.onBind(ImageProcessingService.createIntent(app)));

		// The camera surface is created by hand; the shutter is not clicked until it reports
		// enabled.
		AppHost.createSurface((SurfaceView) capture.findViewById(R.id.sv_camera));
		final View shutter = capture.findViewById(R.id.b_capture);
		AppHost.waitFor(() -> shutter.isEnabled());

		ImageView flash = capture.findViewById(R.id.b_flash);
		ImageView focus = capture.findViewById(R.id.b_focus);
		flash.performClick();
		focus.performClick();
		// The condition is already true, so this call counts only for what AppHost.waitFor does
		// besides checking it.
		AppHost.waitFor(() -> true);
		// Flash is checked in three places (stored preference, button drawable resource, and the
		// parameters of StandInCamera.OPENED); focus in the first two.
		assertEquals(FlashMode.ON.getAndroidName(), SnapbucketPreferenceManager.getFlashMode());
		assertEquals(FlashMode.ON.getIconId(), Shadows.shadowOf(flash.getDrawable()).getCreatedFromResId());
		assertEquals(FlashMode.ON.getAndroidName(), StandInCamera.OPENED.getParameters().getFlashMode());
		assertEquals(FocusMode.INFINITY.getAndroidName(), SnapbucketPreferenceManager.getFocusMode());
		assertEquals(FocusMode.INFINITY.getIconId(), Shadows.shadowOf(focus.getDrawable()).getCreatedFromResId());

		shutter.performClick();
		// MediaDetailJobTest.follow is handed the capture activity and the PersonalizeActivity
		// class, and yields the Personalize screen the shutter led to.
		Activity personalize = MediaDetailJobTest.follow(capture, PersonalizeActivity.class);
		final ImageView preview = personalize.findViewById(R.id.iv_img_preview);
		// The preview counts as loaded once its drawable is a BitmapDrawable, which the pixel
		// check below casts to.
		AppHost.waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);

		SnapbucketState state = app.getAppState();
		File photo = new File(state.getOriginalUri().getPath());
		// Photos are expected in Pictures/Snapbucket under external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Pictures/Snapbucket"), photo.getParentFile());
		// The MediaStore Uri kept in the state must resolve to a row whose DATA column is the
		// photo's path.
		Cursor scanned = app.getContentResolver().query(state.getOriginalMediaStoreUri(),
				new String[] { Images.Media.DATA }, null, null, null);
		assertTrue(scanned.moveToFirst());
		assertEquals(photo.getPath(), scanned.getString(0));
		// Both the saved file and the preview must be upright: red at the top, blue at the bottom.
		assertCameraPixels(BitmapFactory.decodeFile(photo.getPath()), false);
		assertCameraPixels(((BitmapDrawable) preview.getDrawable()).getBitmap(), false);

		// Back at the camera with the device held upside down: the photo is turned the other way.
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added only now, so the first shot ran with no such sensor.
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Shadows.shadowOf(sensors).addSensor(gravity);
		launched.pause().resume();
		// A gravity reading of -9.81 on the y axis is what a phone held upside down in portrait
		// reports, so the expected colours swap.
		Shadows.shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(gravity, new float[] { 0, -9.81f, 0 }).build());
		AppHost.waitFor(() -> shutter.isEnabled());
		shutter.performClick();
		Activity turned = MediaDetailJobTest.follow(capture, PersonalizeActivity.class);
		final ImageView turnedPreview = turned.findViewById(R.id.iv_img_preview);
		AppHost.waitFor(() -> turnedPreview.getDrawable() instanceof BitmapDrawable);
		assertCameraPixels(((BitmapDrawable) turnedPreview.getDrawable()).getBitmap(), true);
	}

	/** The stand-in camera's frame (red left, blue right), turned upright for the portrait screen. */
	private static void assertCameraPixels(Bitmap bitmap, boolean upsideDown) {
		// Samples the middle column two rows in from each edge: row 2 and row height-3 (for a
		// height of 100, rows 2 and 97); upside down swaps which edge must be red.
		int top = bitmap.getPixel(bitmap.getWidth() / 2, upsideDown ? bitmap.getHeight() - 3 : 2);
		int bottom = bitmap.getPixel(bitmap.getWidth() / 2, upsideDown ? 2 : bitmap.getHeight() - 3);
		// Red means red above 200 with blue below 60; blue is the reverse.
		assertTrue(Color.red(top) > 200 && Color.blue(top) < 60);
		assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 60);
	}
}
