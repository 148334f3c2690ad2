package com.bellazo.android.snapbucket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.SurfaceView;
import android.view.View;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.activity.CaptureActivity;
import com.bellazo.android.snapbucket.activity.PersonalizeActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubdevice.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherTakesAPhotoAndOpensPersonalize() throws Exception {
		final Activity capture = AppHost.launch().get();
		assertTrue(capture instanceof CaptureActivity);
		assertTrue(Host.getInstance().getAppContext() instanceof SnapbucketApp);

		AppHost.createSurface((SurfaceView) capture.findViewById(R.id.sv_camera));
		final View shutter = capture.findViewById(R.id.b_capture);
		AppHost.waitFor(() -> shutter.isEnabled());
		shutter.performClick();
		AppHost.waitFor(() -> Shadows.shadowOf(capture).peekNextStartedActivity() != null);

		Intent next = Shadows.shadowOf(capture).getNextStartedActivity();
		assertEquals(PersonalizeActivity.class.getName(), next.getComponent().getClassName());
		File photo = new File(SnapbucketApp.getInstance().getAppState().getOriginalUri().getPath());
		Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
		int left = bitmap.getPixel(2, bitmap.getHeight() / 2);
		int right = bitmap.getPixel(bitmap.getWidth() - 3, bitmap.getHeight() / 2);
		assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);
		assertTrue(Color.blue(right) > 200 && Color.red(right) < 60);
	}
}
