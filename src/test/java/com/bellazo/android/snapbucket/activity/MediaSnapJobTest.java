package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.task.DirectLoginTask;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.service.ImageProcessingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubdevice.AppHost;

/**
 * A snap saved on the phone but not uploaded: its detail, reached from the profile's local tab,
 * offers the upload, which opens the share screen for that snap.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSnapJobTest {

	@Test
	public void aSavedSnapsDetailOffersTheUpload() throws Exception {
		Activity capture = AppHost.launch().get();
		DirectLoginTask login = new DirectLoginTask("snapper", "snapper-pass");
		login.run();
		AppHost.waitFor(() -> login.isFinished());
		Host.getInstance().getLoginManager().login(login.getUser());

		// the image service binds as the system would bind it
		SnapbucketApp app = SnapbucketApp.getInstance();
		ImageProcessingService service = Robolectric.buildService(ImageProcessingService.class).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ImageProcessingService.class),
				service.onBind(ImageProcessingService.createIntent(app)));

		// take a photo and save it without styling: the snap is saved, the share screen opens
		AppHost.createSurface((SurfaceView) capture.findViewById(R.id.sv_camera));
		View shutter = capture.findViewById(R.id.b_capture);
		AppHost.waitFor(() -> shutter.isEnabled());
		shutter.performClick();
		Activity personalize = follow(capture, PersonalizeActivity.class);
		AppHost.waitFor(() -> app.getAppState().getCurrentPreviewImage() != null);
		personalize.findViewById(R.id.b_forward).performClick();
		follow(personalize, ShareActivity.class);
		int snapId = SnapbucketApp.getInstance().getAppState().getSnapId();

		// back on the camera: profile -> local tab -> the snap
		capture.findViewById(R.id.b_profile).performClick();
		MyProfileActivity profile = follow(capture, MyProfileActivity.class);
		((TabHost) profile.findViewById(android.R.id.tabhost)).setCurrentTabByTag("local");
		ListView snaps = (ListView) profile.tabManager.getTabFragment("local").getView().findViewById(R.id.lv_my_snaps);
		AppHost.waitFor(() -> layout(profile) && snaps.getChildCount() > 0);
		snaps.performItemClick(snaps.getChildAt(0), 0, snaps.getItemIdAtPosition(0));
		MediaDetailActivity detail = follow(profile, MediaDetailActivity.class);

		Button upload = (Button) detail.findViewById(R.id.btn_upload_or_retry);
		assertEquals(View.VISIBLE, upload.getVisibility());
		assertEquals(detail.getString(R.string.media_detail_btn_upload_text), upload.getText().toString());
		upload.performClick();
		Intent share = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(snapId, share.getIntExtra("snap_id", 0));
	}

	private static <T extends Activity> T follow(Activity from, Class<T> type) throws InterruptedException {
		AppHost.waitFor(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private static boolean layout(Activity a) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return true;
	}
}
