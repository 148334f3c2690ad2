package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.UploadShareTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubdevice.AppHost;

/**
 * A snap saved on the phone but not uploaded: its detail, reached from the profile's local tab,
 * shows the photo and offers the upload, which opens the share screen for that snap (the retry of
 * a failed upload: UploadErrorPathsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSnapJobTest {

	@Test
	public void aLocalSnapsDetailOffersTheUpload() throws Exception {
		Activity capture = AppHost.launch().get();
		MediaDetailJobTest.login(capture, "snapper", "snapper-pass");

		// take a photo and save it without styling: the snap is saved, the share screen opens
		UploadShareTest.saveSnap(capture);
		int snapId = SnapbucketApp.getInstance().getAppState().getSnapId();

		// back on the camera: profile -> local tab -> the snap
		capture.findViewById(R.id.b_profile).performClick();
		MyProfileActivity profile = MediaDetailJobTest.follow(capture, MyProfileActivity.class);
		((TabHost) profile.findViewById(android.R.id.tabhost)).setCurrentTabByTag("local");
		ListView snaps = (ListView) profile.findViewById(R.id.lv_my_snaps);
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
	}
}
