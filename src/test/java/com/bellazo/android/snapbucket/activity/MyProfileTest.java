package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubdevice.AppHost;

/**
 * My profile from the bottom nav (uploaded tab from the server, local tab), and the moves between
 * the three top screens: each one finishes as the next starts, Back sends the task behind.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

	@Test
	public void myProfileTabsAndTopScreenNavigation() throws Exception {
		Activity capture = AppHost.launch().get();
		CommunityTest.logIn(capture, "snapper", "snapper-pass");
		CommunityTest.upload(Host.getInstance().getUser(), "Morning coffee");

		capture.findViewById(R.id.b_profile).performClick();
		Intent next = next(capture, MyProfileActivity.class);
		assertTrue(next.getBooleanExtra("flip_animation", false));
		MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, next).setup().get();
		TabHost tabs = (TabHost) profile.findViewById(android.R.id.tabhost);
		assertEquals("uploaded", tabs.getCurrentTabTag());
		ListView uploads = (ListView) profile.findViewById(R.id.lv_media);
		AppHost.waitFor(() -> CommunityTest.text(uploads).contains("Morning coffee"));

		// the local tab: no snaps on this phone yet, so its empty view offers to start snapping
		tabs.setCurrentTabByTag("local");
		View noSnaps = profile.findViewById(R.id.rl_no_snaps);
		AppHost.waitFor(() -> noSnaps.isShown());
		profile.onBackPressed();
		assertTrue(Shadows.shadowOf(profile).isTaskMovedToBack());

		profile.findViewById(R.id.b_community).performClick();
		CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class,
				next(profile, CommunityActivity.class)).setup().get();
		community.onBackPressed();
		assertTrue(Shadows.shadowOf(community).isTaskMovedToBack());
		community.findViewById(R.id.b_camera).performClick();
		next(community, CaptureActivity.class);
	}

	/** The screen the activity started, which finished itself as the top screens do. */
	private static Intent next(Activity from, Class<? extends Activity> expected) {
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		assertTrue(from.isFinishing());
		return next;
	}
}
