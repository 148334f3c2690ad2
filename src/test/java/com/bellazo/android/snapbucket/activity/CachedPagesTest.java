package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TabHost;

import com.bellazo.android.snapbucket.R;
import com.bellazo.api.service.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubdevice.AppHost;

/**
 * The popular tab asks the cached API service for its pages: a page asked again comes from the
 * cache (a newer upload on the server doesn't show) until Refresh clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class CachedPagesTest {

	@Test
	public void repeatedPageComesFromTheCacheUntilRefresh() throws Exception {
		Activity capture = AppHost.launch().get();
		CommunityTest.logIn(capture, "snapper", "snapper-pass");
		User pal = CommunityTest.otherUser();
		CommunityTest.upload(pal, "Snapbucket first");

		capture.findViewById(R.id.b_community).performClick();
		CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class,
				Shadows.shadowOf(capture).getNextStartedActivity()).setup().get();
		TabHost tabs = (TabHost) community.findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag("popular");
		AppHost.waitFor(() -> CommunityTest.text(popular(community)).contains("Snapbucket first"));
		CommunityTest.upload(pal, "Snapbucket second");

		// leaving the tab drops its list; coming back asks for page 1 again
		tabs.setCurrentTabByTag("activity");
		tabs.setCurrentTabByTag("popular");
		AppHost.waitFor(() -> CommunityTest.text(popular(community)).contains("Snapbucket first"));
		assertEquals(1, popular(community).getCount());
		assertFalse(CommunityTest.text(popular(community)).contains("Snapbucket second"));

		community.onOptionsItemSelected(Shadows.shadowOf(community).getOptionsMenu().findItem(R.id.menu_refresh));
		AppHost.waitFor(() -> CommunityTest.text(popular(community)).contains("Snapbucket second"));
		assertEquals(2, popular(community).getCount());
	}

	private static ListView popular(Activity community) {
		return (ListView) community.findViewById(R.id.lv_media);
	}
}
