/*
 * Drives find-and-follow end to end: after logging in and registering a second user, it opens the
 * community screen on the following tab, taps the notice's button and builds the screen that was
 * started for a result. It then fetches the url the web view loaded over plain HTTP to check the
 * redirect and the page body. Done closes that screen, and the cancelled result goes to the paused
 * community controller, whose resume is followed by the post find-and-follow dialog.
 */
package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TabHost;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.widget.NoticeControl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubdevice.AppHost;

/**
 * Find and follow from the following tab: the screen signs the site url (SiteLoginStrategy) and
 * its web view loads the server's friends page; Done brings the community's post find-and-follow
 * dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class FindAndFollowTest {

	@Test
	public void findAndFollowLoadsTheSignedFriendsPage() throws Exception {
		Activity capture = AppHost.launch().get();
		CommunityTest.logIn(capture, "snapper", "snapper-pass");
		// Registers lens_pal, whose name the friends page body must contain further down.
		CommunityTest.otherUser();
		capture.findViewById(R.id.b_community).performClick();
		// The controller is kept, not just its activity, so the community can be paused and
		// resumed around the returned result.
		ActivityController<CommunityActivity> controller = Robolectric.buildActivity(CommunityActivity.class,
				Shadows.shadowOf(capture).getNextStartedActivity()).setup();
		CommunityActivity community = controller.get();
		((TabHost) community.findViewById(android.R.id.tabhost)).setCurrentTabByTag("following");
		Button button = ((NoticeControl) community.findViewById(R.id.nc_find_and_follow)).getNoticeButton();
		assertTrue(button.isShown());
		assertEquals(community.getString(R.string.following_users_nc_find_and_follow_b_text), button.getText().toString());
		button.performClick();

		Intent intent = Shadows.shadowOf(community).getNextStartedActivityForResult().intent;
		assertEquals(FindAndFollowActivity.class.getName(), intent.getComponent().getClassName());
		FindAndFollowActivity find = Robolectric.buildActivity(FindAndFollowActivity.class, intent).setup().get();
		WebView web = (WebView) find.findViewById(R.id.wv_main);
		// The url is loaded some time after the screen is set up, so the test polls until the web
		// view records one.
		AppHost.waitFor(() -> Shadows.shadowOf(web).getLastLoadedUrl() != null);

		// the page the web view opens (a browser sends the spaces as %20): the signed url is
		// accepted and redirects to the friends page
		String url = Shadows.shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://api.bellazo.com/sitelogin?redirect=true&redirecturl=https%3A%2F%2Fm.bellazo.com%2Ffriends"));
		HttpURLConnection signed = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
		// Redirects stay off so the 302 and its Location header can be read; following them would
		// only give the final page.
		signed.setInstanceFollowRedirects(false);
		assertEquals(302, signed.getResponseCode());
		String location = signed.getHeaderField("Location");
		assertTrue(location, location.startsWith("https://m.bellazo.com/friends?snapbucket=1"));
		try (InputStream in = new URL(location).openStream()) {
			assertTrue(IOUtils.toString(in, StandardCharsets.UTF_8).contains("lens_pal"));
		}

		find.findViewById(R.id.nb_nav).findViewById(R.id.b_forward).performClick();
		assertTrue(find.isFinishing());
		// Pausing before the result arrives and resuming after it follows the order a real
		// activity goes through; the dialog is awaited only after resume.
		controller.pause();
		Shadows.shadowOf(community).receiveResult(intent, Activity.RESULT_CANCELED, null);
		controller.resume();
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// Collects the text of every visible TextView in the dialog's window, since the title is
		// looked for anywhere in it.
		String shown = CommunityTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(shown, shown.contains(community.getString(R.string.community_dialog_post_find_and_follow_title)));
	}
}
