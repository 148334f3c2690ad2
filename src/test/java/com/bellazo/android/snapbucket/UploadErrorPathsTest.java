package com.bellazo.android.snapbucket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceActivity;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.activity.CommunityTest;
import com.bellazo.android.snapbucket.activity.LoginActivity;
import com.bellazo.android.snapbucket.activity.MediaDetailActivity;
import com.bellazo.android.snapbucket.activity.MediaDetailJobTest;
import com.bellazo.android.snapbucket.activity.MyProfileActivity;
import com.bellazo.android.snapbucket.activity.WebLoginTest;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferences;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.service.SnapsManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubdevice.AppHost;
import stubserver.ApiServer;

/**
 * A shared snap that can't be sent: "Wi-Fi only" on mobile data holds it back; with the server
 * down it ends failed; retried from My Snaps once the server is back, it is sent, its upload
 * starting again after a chunk is cut off.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadErrorPathsTest {

	@Test
	public void wifiOnlyHoldsTheSnapServerDownFailsItRetrySendsIt() throws Exception {
		Activity capture = AppHost.launch().get();
		CommunityTest.logIn(capture, "snapper", "snapper-pass");
		Activity share = UploadShareTest.saveSnap(capture);
		int snapId = SnapbucketApp.getInstance().getAppState().getSnapId();
		byte[] saved = UploadShareTest.read(UploadShareTest.snap(snapId).processedQueueItem.getMediaUri());

		// "Wi-Fi only" set on the settings screen from the capture menu, and the phone on mobile data.
		Shadows.shadowOf(capture).clickMenuItem(R.id.menu_settings);
		PreferenceActivity prefs = Robolectric.buildActivity(SnapbucketPreferences.class,
				UploadShareTest.next(capture, SnapbucketPreferences.class)).setup().get();
		prefs.findPreference("upload-wifi-only-enabled").performClick(prefs.getPreferenceScreen());
		network(ConnectivityManager.TYPE_MOBILE);
		share.findViewById(R.id.b_forward).performClick();
		Robolectric.buildActivity(MediaDetailActivity.class, UploadShareTest.next(share, MediaDetailActivity.class)).setup();
		AppHost.waitFor(() -> SnapsManager.getInstance().isWaitingOnNetwork());
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		AppHost.waitFor(() -> UploadShareTest.runServices());
		assertEquals(Snap.JobStatus.PENDING, UploadShareTest.snap(snapId).jobStatus);
		assertEquals(0, media().size());

		// Wi-Fi comes, the server is down: the snap fails.
		ApiServer.stop();
		network(ConnectivityManager.TYPE_WIFI);
		AppHost.waitFor(() -> later() && UploadShareTest.snap(snapId).jobStatus == Snap.JobStatus.FAILED);

		// The server is back (a fresh start: it forgot the token, the app's next call logs out); retry from My Snaps.
		ApiServer.start();
		capture.findViewById(R.id.b_profile).performClick();
		MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class,
				UploadShareTest.next(capture, MyProfileActivity.class)).setup().get();
		((TabHost) profile.findViewById(android.R.id.tabhost)).setCurrentTabByTag("local");
		ListView snaps = profile.findViewById(R.id.lv_my_snaps);
		AppHost.waitFor(() -> MediaDetailJobTest.layout(profile) && snaps.getChildCount() > 0);
		snaps.performItemClick(snaps.getChildAt(0), 0, snaps.getItemIdAtPosition(0));
		Activity detail = Robolectric.buildActivity(MediaDetailActivity.class,
				UploadShareTest.next(profile, MediaDetailActivity.class)).setup().get();
		Button retry = detail.findViewById(R.id.btn_upload_or_retry);
		assertEquals(detail.getString(R.string.media_detail_btn_retry_text), retry.getText().toString());
		AppHost.waitFor(() -> !Host.isLoggedIn());
		retry.performClick(); // logged out: the login gate first
		WebLoginTest.logIn(Robolectric.buildActivity(LoginActivity.class, UploadShareTest.next(detail, LoginActivity.class))
				.setup().get(), "snapper", "snapper-pass");
		// Its first chunk is cut off (a recoverable chunk error): the upload starts again.
		ApiServer.DROP_CHUNKS.set(1);
		retry.performClick();
		AppHost.waitFor(() -> later() && UploadShareTest.snap(snapId).jobStatus == Snap.JobStatus.FINISHED);
		assertEquals(0, ApiServer.DROP_CHUNKS.get());
		assertEquals(1, media().size());
		assertTrue(Arrays.equals(saved, (byte[]) UploadShareTest.field(media().get(0), "data")));
	}

	/** The phone's connection changes to the type, and Android tells the app. */
	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** A second passes on the phone's clock, for the app's delays; the started services run. */
	private static boolean later() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return UploadShareTest.runServices();
	}

	private static List<?> media() throws Exception {
		return (List<?>) UploadShareTest.field(UploadShareTest.field(null, "api"), "media");
	}
}
