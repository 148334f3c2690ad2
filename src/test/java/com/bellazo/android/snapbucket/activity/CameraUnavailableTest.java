package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.SurfaceView;

import com.bellazo.android.snapbucket.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubdevice.AppHost;
import stubdevice.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraUnavailableTest {

	@Test
	public void cameraThatCannotOpenShowsThePreviewInitFailedDialog() throws Exception {
		StandInCamera.UNAVAILABLE = true;
		final Activity capture = AppHost.launch().get();
		AppHost.createSurface((SurfaceView) capture.findViewById(R.id.sv_camera));
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(capture.getString(R.string.preview_init_failed_dialog_message),
				org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
	}
}
