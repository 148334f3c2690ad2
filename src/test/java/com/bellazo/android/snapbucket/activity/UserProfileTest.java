/*
 * Logs in, uploads two items as another user, opens that user's profile from the popular tab,
 * follows, goes back, reopens the profile from the following tab and unfollows. After each button
 * click the test waits for the opposite button to show, then asks the server through
 * UserFollowingStrategy whom the logged-in user follows. The community activity and its list views
 * stay alive across both profile visits, and a final refresh must leave the following list empty.
 */
package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.R;
import com.bellazo.api.service.UserFollowingStrategy;
import com.bellazo.api.service.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubdevice.AppHost;

/**
 * A user's profile opened from a user name in the community lists, with the user's uploads;
 * follow and unfollow change the following tab and what the server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

	@Test
	public void profileFromAUserNameFollowAndUnfollow() throws Exception {
		Activity capture = AppHost.launch().get();
		CommunityTest.logIn(capture, "snapper", "snapper-pass");
		User pal = CommunityTest.otherUser();
		// Lighthouse is awaited on the popular list and Harbour on the profile's uploads.
		CommunityTest.upload(pal, "Harbour");
		CommunityTest.upload(pal, "Lighthouse");

		capture.findViewById(R.id.b_community).performClick();
		CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class,
				Shadows.shadowOf(capture).getNextStartedActivity()).setup().get();
		TabHost tabs = (TabHost) community.findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag("popular");
		ListView popular = (ListView) community.findViewById(R.id.lv_media);
		AppHost.waitFor(() -> CommunityTest.text(popular).contains("Lighthouse"));
		// Taps the user name in the first popular row; openProfile then checks that the started
		// intent carries lens_pal.
		popular.getChildAt(0).findViewById(R.id.tv_username).performClick();

		UserProfileActivity profile = openProfile(community, "lens_pal");
		ListView uploads = (ListView) profile.findViewById(R.id.lv_media);
		AppHost.waitFor(() -> CommunityTest.text(uploads).contains("Harbour")
				&& profile.findViewById(R.id.btn_follow).getVisibility() == View.VISIBLE);
		assertEquals("lens_pal", ((TextView) profile.findViewById(R.id.tv_username)).getText().toString());
		profile.findViewById(R.id.btn_follow).performClick();
		AppHost.waitFor(() -> profile.findViewById(R.id.btn_unfollow).getVisibility() == View.VISIBLE);
		// The server's count of one confirms the follow was sent, not only that the buttons
		// swapped.
		assertEquals(1, following().size());
		// The back button sits inside the nav bar view, so it is looked up there; pressing it
		// finishes the profile.
		profile.findViewById(R.id.nb_nav).findViewById(R.id.b_back).performClick();
		assertTrue(profile.isFinishing());

		// the following tab lists the user now; tapping the row opens the profile again
		tabs.setCurrentTabByTag("following");
		ListView users = (ListView) community.findViewById(R.id.lv_users);
		AppHost.waitFor(() -> CommunityTest.text(users).contains("lens_pal"));
		// An item click on the first row goes through the list's item click handling, unlike the
		// user-name tap above.
		users.performItemClick(users.getChildAt(0), 0, 0);
		UserProfileActivity again = openProfile(community, "lens_pal");
		AppHost.waitFor(() -> again.findViewById(R.id.btn_unfollow).getVisibility() == View.VISIBLE);
		again.findViewById(R.id.btn_unfollow).performClick();
		AppHost.waitFor(() -> again.findViewById(R.id.btn_follow).getVisibility() == View.VISIBLE);
		assertEquals(0, following().size());

		// Calls the refresh handler directly with the item from the shadow's options menu;
		// afterwards the following list must be empty, matching the server.
		community.onOptionsItemSelected(Shadows.shadowOf(community).getOptionsMenu().findItem(R.id.menu_refresh));
		AppHost.waitFor(() -> users.getCount() == 0);
	}

	/**
	 * Takes the intent queued on the launching activity, asserts it targets UserProfileActivity
	 * with the expected username extra, and builds the profile from it; a null intent fails on
	 * getComponent.
	 */
	private static UserProfileActivity openProfile(Activity from, String username) {
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(username, next.getStringExtra("username"));
		return Robolectric.buildActivity(UserProfileActivity.class, next).setup().get();
	}

	/**
	 * Asks the server directly whom the logged-in user follows; an API error propagates and fails
	 * the test.
	 */
	private static java.util.List<?> following() throws Exception {
		User me = Host.getInstance().getUser();
		UserFollowingStrategy strategy = new UserFollowingStrategy(me);
		Host.getInstance().getApiService().execute(strategy);
		return strategy.getPeople();
	}
}
