package com.bellazo.android.snapbucket.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.UploadShareTest;
import com.bellazo.android.snapbucket.activity.CaptureActivity;
import com.bellazo.android.snapbucket.activity.LoginActivity;
import com.bellazo.android.snapbucket.activity.MyProfileActivity;
import com.bellazo.android.snapbucket.activity.ShareActivity;
import com.bellazo.android.snapbucket.activity.WebLoginTest;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.util.SnapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubdevice.AppHost;

/**
 * My profile's local tab: empty, it offers to start snapping; then it lists the saved snap with
 * its status, and retry, cancel and cancel all move the snap's job on the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class MySnapsTest {

	@Test
	public void mySnapsListsTheSavedSnapAndActsOnItsJob() throws Exception {
		ActivityController<? extends Activity> launched = AppHost.launch();
		MyProfileActivity profile = openMySnaps(launched.get());
		View noSnaps = profile.findViewById(R.id.rl_no_snaps);
		AppHost.waitFor(() -> noSnaps.isShown());
		profile.findViewById(R.id.b_no_snaps_login).performClick();
		WebLoginTest.logIn(Robolectric.buildActivity(LoginActivity.class, UploadShareTest.next(profile, LoginActivity.class)).setup().get(),
				"snapper", "snapper-pass");
		profile.findViewById(R.id.b_no_snaps_start_snapping).performClick();
		Intent snapping = UploadShareTest.next(profile, CaptureActivity.class);
		// The first capture screen finished when the profile opened.
		launched.pause().stop().destroy();

		Activity capture = Robolectric.buildActivity(CaptureActivity.class, snapping).setup().get();
		Activity personalize = StyleSnapTest.openPersonalize(capture).get();
		assertEquals(ShareActivity.class.getName(), SaveSnapTest.saveAndFollow(personalize));
		int snapId = SnapbucketApp.getInstance().getAppState().getSnapId();

		MyProfileActivity mySnaps = openMySnaps(capture);
		ListView list = mySnaps.findViewById(R.id.lv_my_snaps);
		waitForStatus(list, snapId, Snap.JobStatus.SAVED);
		// The row shows the media store's thumbnail of the saved photo (300x400), not a 16 px placeholder.
		ImageView picture = list.getChildAt(0).findViewById(R.id.iv_snap);
		AppHost.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight() == 400);

		// Retry (offered for a snap that is not being worked) queues its job.
		chooseAction(list, snapId, R.string.media_action_dialog_action_retry_text);
		waitForStatus(list, snapId, Snap.JobStatus.PENDING);

		// Cancel (offered while the job waits or runs) puts it back among the saved.
		chooseAction(list, snapId, R.string.media_action_dialog_action_cancel_text);
		UploadShareTest.runServices();
		waitForStatus(list, snapId, Snap.JobStatus.SAVED);

		// Cancel all does the same for every queued job.
		chooseAction(list, snapId, R.string.media_action_dialog_action_retry_text);
		waitForStatus(list, snapId, Snap.JobStatus.PENDING);
		Shadows.shadowOf(mySnaps).clickMenuItem(R.id.menu_cancel_all);
		UploadShareTest.runServices();
		waitForStatus(list, snapId, Snap.JobStatus.SAVED);
	}

	/** My profile from the bottom nav, on its local tab. */
	private static MyProfileActivity openMySnaps(Activity from) {
		from.findViewById(R.id.b_profile).performClick();
		MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class,
				UploadShareTest.next(from, MyProfileActivity.class)).setup().get();
		((TabHost) profile.findViewById(android.R.id.tabhost)).setCurrentTabByTag("local");
		return profile;
	}

	/** Waits until the snap's job is in the status, and its row shows that status. */
	private static void waitForStatus(ListView list, int snapId, Snap.JobStatus status) throws InterruptedException {
		Snap expected = new Snap();
		expected.jobStatus = status;
		String text = list.getContext().getString(SnapUtil.getStatusDisplayValues(expected).textId);
		AppHost.waitFor(() -> UploadShareTest.snap(snapId).jobStatus == status && list.getChildCount() == 1
				&& text.equals(((TextView) list.getChildAt(0).findViewById(R.id.tv_status)).getText().toString()));
	}

	/** Long-presses the snap's row and picks the action with the label from the dialog. */
	private static void chooseAction(ListView list, int snapId, int label) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, snapId);
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView options = dialog.findViewById(R.id.lv_options);
		for (int i = 0; i < options.getAdapter().getCount(); i++) {
			if (options.getAdapter().getView(i, null, options).<TextView>findViewById(R.id.tv_option).getText()
					.toString().equals(list.getContext().getString(label))) {
				options.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("not offered: " + list.getContext().getString(label));
	}
}
