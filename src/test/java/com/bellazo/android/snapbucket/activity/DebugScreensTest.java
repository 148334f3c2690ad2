package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.service.ImageProcessingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubdevice.AppHost;

/**
 * The debug screens, opened by an explicit intent once the app runs: the effect test styles the
 * picture in the downloads with the 70s set, and the image service test runs the service's memory
 * test and gets its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

	@Test
	public void debugScreensRun() throws Exception {
		Activity capture = AppHost.launch().get();

		// A grey picture where the effect test reads it.
		File picture = new File(Environment.getExternalStorageDirectory(), "download/Denver_union_station-small.jpeg");
		picture.getParentFile().mkdirs();
		Bitmap grey = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		grey.eraseColor(Color.rgb(128, 128, 128));
		try (OutputStream out = new FileOutputStream(picture)) {
			grey.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		final ImageView preview = (ImageView) Robolectric.buildActivity(TestEffectActivity.class,
				new Intent(capture, TestEffectActivity.class)).setup().get().findViewById(R.id.iv_effect_preview);
		AppHost.waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);
		Bitmap styled = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		assertNotEquals(Color.rgb(128, 128, 128), styled.getPixel(styled.getWidth() / 2, styled.getHeight() / 2));

		// The image service runs in the app's process; Android hands its binder to the client.
		Intent service = ImageProcessingService.createIntent(capture);
		Shadows.shadowOf(capture.getApplication()).setComponentNameAndServiceForBindService(service.getComponent(),
				Robolectric.buildService(ImageProcessingService.class, service).create().get().onBind(service));
		Activity test = Robolectric.buildActivity(TestImageProcServiceActivity.class,
				new Intent(capture, TestImageProcServiceActivity.class)).setup().get();
		final View malloc = test.findViewById(R.id.b_test_malloc);
		malloc.performClick();
		assertFalse(malloc.isEnabled());
		AppHost.waitFor(malloc::isEnabled); // answered (its own time-out is 120 s)
	}
}
