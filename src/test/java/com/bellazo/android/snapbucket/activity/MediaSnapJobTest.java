package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.db.SnapsBO;
import com.bellazo.android.snapbucket.service.SnapsManager;
import com.bellazo.android.snapbucket.service.ImageProcessingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubdevice.AppHost;
import stubdevice.StandInCamera;

/**
 * A snap saved on the phone but not uploaded: its detail, reached from the profile's local tab,
 * shows the photo and offers the upload, which opens the share screen for that snap; after a
 * failed upload it offers the retry.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSnapJobTest {

	@Test
	public void aLocalSnapsDetailOffersUploadAndRetry() throws Exception {
		Activity capture = AppHost.launch().get();
		Host.getInstance().getLoginManager().login(MediaDetailJobTest.login("snapper", "snapper-pass"));

		// the image service binds as the system would bind it
		SnapbucketApp app = SnapbucketApp.getInstance();
		ImageProcessingService service = Robolectric.buildService(ImageProcessingService.class).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ImageProcessingService.class),
				service.onBind(ImageProcessingService.createIntent(app)));

		// take a photo and save it without styling: the snap is saved, the share screen opens
		AppHost.createSurface((SurfaceView) capture.findViewById(R.id.sv_camera));
		AppHost.waitFor(() -> StandInCamera.OPENED != null && Shadows.shadowOf(StandInCamera.OPENED).isPreviewing());
		capture.findViewById(R.id.b_capture).performClick();
		Activity personalize = MediaDetailJobTest.follow(capture, PersonalizeActivity.class);
		AppHost.waitFor(() -> app.getAppState().getCurrentPreviewImage() != null);
		personalize.findViewById(R.id.b_forward).performClick();
		MediaDetailJobTest.follow(personalize, ShareActivity.class);
		int snapId = SnapbucketApp.getInstance().getAppState().getSnapId();

		// back on the camera: profile -> local tab -> the snap
		capture.findViewById(R.id.b_profile).performClick();
		MyProfileActivity profile = MediaDetailJobTest.follow(capture, MyProfileActivity.class);
		((TabHost) profile.findViewById(android.R.id.tabhost)).setCurrentTabByTag("local");
		ListView snaps = (ListView) profile.tabManager.getTabFragment("local").getView().findViewById(R.id.lv_my_snaps);
		AppHost.waitFor(() -> MediaDetailJobTest.layout(profile) && snaps.getChildCount() > 0);
		snaps.performItemClick(snaps.getChildAt(0), 0, snaps.getItemIdAtPosition(0));
		MediaDetailActivity detail = MediaDetailJobTest.follow(profile, MediaDetailActivity.class);

		// the photo shows, made from the file on the phone
		ImageView image = (ImageView) detail.findViewById(R.id.iv_media);
		AppHost.waitFor(() -> MediaDetailJobTest.layout(detail) && image.getDrawable() instanceof BitmapDrawable
				&& Color.red(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(2, 2)) > 200);
		Button upload = (Button) detail.findViewById(R.id.btn_upload_or_retry);
		assertEquals(View.VISIBLE, upload.getVisibility());
		assertEquals(detail.getString(R.string.media_detail_btn_upload_text), upload.getText().toString());
		upload.performClick();
		Intent share = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(snapId, share.getIntExtra("snap_id", 0));

		// a snap whose upload failed (the worker marks it so) offers the retry, which queues it again
		SnapsBO snapsBO = SnapsManager.getInstance().getSnapsBO();
		snapsBO.fail(snapsBO.getById(snapId));
		snaps.performItemClick(snaps.getChildAt(0), 0, snaps.getItemIdAtPosition(0));
		Button retry = (Button) MediaDetailJobTest.follow(profile, MediaDetailActivity.class).findViewById(R.id.btn_upload_or_retry);
		assertEquals(detail.getString(R.string.media_detail_btn_retry_text), retry.getText().toString());
		retry.performClick();
		assertNotEquals(Snap.JobStatus.FAILED, snapsBO.getById(snapId).jobStatus);
	}
}
