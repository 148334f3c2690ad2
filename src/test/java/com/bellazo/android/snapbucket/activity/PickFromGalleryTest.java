/*
 * Checks that a gallery photo stored sideways with an EXIF rotation flag reaches the personalize
 * screen upright, and that its GPS position lands in the app state. The test binds an
 * ImageProcessingService into the shadow application and writes a two-colour JPEG carrying
 * orientation and GPS tags. It registers the file in the media store and answers the camera-roll
 * chooser with its URI. The personalize preview is then sampled at top and bottom to confirm the
 * rotation.
 */
package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.widget.ImageView;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.SnapbucketState;
import com.bellazo.android.snapbucket.service.ImageProcessingService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import stubdevice.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PickFromGalleryTest {

	@Test
	public void pickASidewaysPhotoAndSeeItUprightInPersonalize() throws Exception {
		final Activity capture = AppHost.launch().get();
		SnapbucketApp app = SnapbucketApp.getInstance();
		// Robolectric does not start bound services on its own, so the service is built here and
		// its binder is handed to bindService for this component name.
		ImageProcessingService service = Robolectric.buildService(ImageProcessingService.class).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ImageProcessingService.class),
				service.onBind(ImageProcessingService.createIntent(app)));

		// A photo in the gallery, stored sideways (red left, blue right), its EXIF saying "turn 90".
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/sideways.jpg");
		file.getParentFile().mkdirs();
		// The image is 400x300 landscape; after the clip, the left half (x 0 to 199) is red and
		// the right half stays blue.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(0, 0, 200, 300);
		canvas.drawColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		// ORIENTATION_ROTATE_90 asks for a 90° clockwise turn on display. That puts the red left
		// half on top and the blue right half at the bottom, in a 300x400 portrait image.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		// Degrees, minutes and seconds as rationals give 39 + 45/60 + 0/3600 = 39.75, the latitude
		// asserted at the end.
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "39/1,45/1,0/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "104/1,59/1,24/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
		exif.saveAttributes();
		ContentValues values = new ContentValues();
		values.put(Images.Media.DATA, file.getPath());
		values.put(Images.Media.SIZE, file.length());
		// DATE_ADDED is in seconds, hence lastModified divided by 1000.
		values.put(Images.Media.DATE_ADDED, file.lastModified() / 1000);
		Uri picked = app.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);

		capture.findViewById(R.id.b_camera_roll).performClick();
		ShadowActivity.IntentForResult chooser = Shadows.shadowOf(capture).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		// The picked URI is delivered as if the chooser had returned it with RESULT_OK.
		Shadows.shadowOf(capture).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

		Intent next = Shadows.shadowOf(capture).getNextStartedActivity();
		assertEquals(PersonalizeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(picked.toString(), next.getStringExtra("media_uri"));
		Activity personalize = Robolectric.buildActivity(PersonalizeActivity.class, next).setup().get();
		final ImageView preview = personalize.findViewById(R.id.iv_img_preview);
		AppHost.waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);

		Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// The samples sit two pixels in from the top and bottom edges at the horizontal centre,
		// far from the red–blue boundary at mid-height. The 200 and 60 thresholds allow for JPEG
		// colour loss.
		int top = shown.getPixel(shown.getWidth() / 2, 2);
		int bottom = shown.getPixel(shown.getWidth() / 2, shown.getHeight() - 3);
		assertTrue(shown.getHeight() > shown.getWidth());
		assertTrue(Color.red(top) > 200 && Color.blue(top) < 60);
		assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 60);
		SnapbucketState state = app.getAppState();
		assertEquals(picked, state.getOriginalMediaStoreUri());
		assertEquals(39.75, state.getCaptureLocation().getLatitude(), 0.001);
	}
}
