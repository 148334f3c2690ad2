package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.R;
import com.bellazo.api.service.AlbumFollowStartStrategy;
import com.bellazo.api.service.DirectLoginStrategy;
import com.bellazo.api.service.MediaAddCommentStrategy;
import com.bellazo.api.service.MediaAddTagStrategy;
import com.bellazo.api.service.MediaLikeAddStrategy;
import com.bellazo.api.service.UploadStrategy;
import com.bellazo.api.service.UserRegistrationStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.Tag;
import com.bellazo.api.service.model.TagImpl;
import com.bellazo.api.service.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubdevice.AppHost;

/**
 * The community screen from the bottom nav: the activity stream, popular media paged from the
 * server's search as the list scrolls, and the users followed.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

	@Test
	public void communityTabsShowWhatTheServerHolds() throws Exception {
		Activity capture = AppHost.launch().get();
		logIn(capture, "snapper", "snapper-pass");
		User alice = otherUser();
		Media first = upload(alice, "Snapbucket 0");
		for (int i = 1; i < 30; i++) {
			upload(alice, "Snapbucket " + i);
		}
		// the stream's other kinds: my upload, my comment and like on alice's snap, alice follows me
		User me = Host.getInstance().getUser();
		upload(me, "My own");
		Host.getInstance().getApiService().execute(new MediaAddCommentStrategy(me, first, "Nice"));
		Host.getInstance().getApiService().execute(new MediaLikeAddStrategy(me, first));
		Host.getInstance().getApiService().execute(new AlbumFollowStartStrategy(alice, me, me.getUsername()));

		capture.findViewById(R.id.b_community).performClick();
		Intent next = Shadows.shadowOf(capture).getNextStartedActivity();
		assertEquals(CommunityActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("flip_animation", false) && capture.isFinishing());
		CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class, next).setup().get();

		// activity: the stream the server built, newest first
		ListView activities = (ListView) community.findViewById(R.id.lv_activities);
		AppHost.waitFor(() -> text(activities).contains("lens_pal now follows you"));
		String stream = text(activities);
		assertTrue(stream, stream.contains("You liked lens_pal's snap") && stream.contains("You commented on lens_pal's snap")
				&& stream.contains("You uploaded a snap"));
		for (int row : new int[] { 1, 2 }) { // the like and the comment show the snap's 8 px picture
			ImageView snap = activities.getChildAt(row).findViewById(R.id.iv_snap);
			AppHost.waitFor(() -> snap.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) snap.getDrawable()).getBitmap().getWidth() == 8);
		}
		// tapping the follow row opens the other user's profile
		activities.performItemClick(activities.getChildAt(0), 0, 0);
		Intent profile = Shadows.shadowOf(community).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("lens_pal", profile.getStringExtra("username"));

		// popular: pages through the search results as the list scrolls
		TabHost tabs = (TabHost) community.findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag("popular");
		ListView popular = (ListView) community.findViewById(R.id.lv_media);
		AppHost.waitFor(() -> popular.getCount() == 31 && text(popular).contains("Snapbucket 29"));
		popular.setSelection(30);
		AppHost.waitFor(() -> text(popular).contains("Snapbucket 0"));

		// following: nobody yet, so the empty view shows
		tabs.setCurrentTabByTag("following");
		ListView following = (ListView) community.findViewById(R.id.lv_users);
		AppHost.waitFor(() -> following.getEmptyView() != null && following.getEmptyView().getId() == R.id.l_loaded
				&& following.getEmptyView().getVisibility() == View.VISIBLE);
	}

	/** Logs in from the capture screen's welcome dialog, through the login gate. */
	public static void logIn(Activity capture, String username, String password) throws Exception {
		WebLoginTest.logIn(WebLoginTest.openLogin(capture), username, password);
	}

	public static User otherUser() throws APIException {
		return otherUser("lens_pal");
	}

	/** Registers and logs in another user, as a second phone would. */
	public static User otherUser(String name) throws APIException {
		UserRegistrationStrategy registration = new UserRegistrationStrategy();
		registration.setUsername(name);
		registration.setPassword("lens-pal-pass");
		registration.setPasswordConfirmation("lens-pal-pass");
		registration.setEmail(name + "@example.com");
		Calendar birthday = Calendar.getInstance();
		birthday.set(1990, Calendar.JANUARY, 1);
		registration.setBirthday(birthday);
		registration.setGender(UserRegistrationStrategy.Gender.FEMALE);
		registration.setCountryCode("US");
		registration.setTermsOfService(UserRegistrationStrategy.TOS.ACCEPTED);
		Host.getInstance().getApiService().execute(registration);
		User user = new User();
		user.setUsername(name);
		user.setPassword("lens-pal-pass");
		DirectLoginStrategy login = new DirectLoginStrategy(user);
		Host.getInstance().getApiService().execute(login);
		return login.getUser();
	}

	/** Uploads a small picture to the user's root album and tags it Snapbucket, as the app does. */
	static Media upload(User user, String title) throws Exception {
		File file = File.createTempFile("snap", ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Media media = new Media();
		media.setTitle(title);
		UploadStrategy upload = new UploadStrategy(user, Album.ROOT_ALBUM, media);
		upload.setFile(file);
		Host.getInstance().getApiService().execute(upload);
		MediaAddTagStrategy tag = new MediaAddTagStrategy(user, upload.getMedia());
		tag.setTags(Collections.<Tag>singletonList(new TagImpl("Snapbucket", null)));
		Host.getInstance().getApiService().execute(tag);
		return upload.getMedia();
	}

	/** The text of the list's rows laid out now. */
	public static String text(View view) {
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			sb.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(text(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
