package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TabHost;

import com.bellazo.android.commons.service.ForegroundService;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.UploadShareTest;
import com.bellazo.android.snapbucket.service.SnapsManager;
import com.bellazo.android.snapbucket.service.SnapsWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;

import stubdevice.AppHost;

/**
 * With a snap waiting to upload and no network, the local tab of my profile shows the network
 * notice and the upload worker is not asked to start; once the network is back the notice goes
 * and the worker starts.
 */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest {

	@Test
	public void noNetworkShowsTheNoticeAndStartsNoUpload() throws Exception {
		Activity capture = AppHost.launch().get();
		CommunityTest.logIn(capture, "snapper", "snapper-pass");
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager connectivity = Shadows.shadowOf(cm);
		// a phone with background data on, whose network just dropped
		connectivity.setBackgroundDataSetting(true);
		NetworkInfo network = cm.getActiveNetworkInfo();
		connectivity.setActiveNetworkInfo(null);

		// a snap saved from the style screen and shared: it waits for upload
		UploadShareTest.saveSnap(capture).findViewById(R.id.b_forward).performClick();

		capture.findViewById(R.id.b_profile).performClick();
		MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class,
				Shadows.shadowOf(capture).getNextStartedActivity()).setup().get();
		((TabHost) profile.findViewById(android.R.id.tabhost)).setCurrentTabByTag("local");
		View notice = profile.findViewById(R.id.tv_network_unavailable);
		AppHost.waitFor(() -> notice.getVisibility() == View.VISIBLE);
		assertFalse(workerStarted());
		assertTrue(SnapsManager.getInstance().isWaitingOnNetwork());

		connectivity.setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.waitFor(() -> notice.getVisibility() == View.GONE);
		AppHost.waitFor(() -> workerStarted());
	}

	private static boolean workerStarted() {
		Intent intent;
		while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (SnapsWorker.ID.equals(intent.getStringExtra(ForegroundService.EXTRA_OPERATION_ID))
					&& "start".equals(intent.getStringExtra("request_id"))) {
				return true;
			}
		}
		return false;
	}
}
