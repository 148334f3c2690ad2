package com.bellazo.android.snapbucket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.activity.share.ConfigureShareActivity;
import com.bellazo.android.commons.utils.ServerUtils;
import com.bellazo.android.snapbucket.activity.FriendPickerActivity;
import com.bellazo.android.snapbucket.activity.MediaDetailActivity;
import com.bellazo.android.snapbucket.activity.CommunityTest;
import com.bellazo.android.snapbucket.activity.PersonalizeActivity;
import com.bellazo.android.snapbucket.activity.ShareActivity;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferences;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.service.DefaultSnapStatusListener;
import com.bellazo.android.snapbucket.service.ImageProcessingService;
import com.bellazo.android.snapbucket.service.SnapbucketForegroundService;
import com.bellazo.android.snapbucket.service.SnapsManager;
import com.bellazo.android.snapbucket.widget.ShareServices;
import com.bellazo.api.service.SiteLoginStrategy;
import com.bellazo.api.service.model.Friend;
import com.bellazo.api.service.model.User;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubdevice.AppHost;
import stubdevice.StandInCamera;
import stubserver.ApiServer;

/**
 * Upload and share a saved snap: on the share screen Facebook is connected (through the server's
 * page) from the tag button, a friend tagged and the native share chosen; sending uploads the
 * snap, whose file, title, tags and share records the server then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadShareTest {
	private static ServiceController<SnapbucketForegroundService> service;
	private static int startId;

	@Test
	public void sharedSnapIsUploadedTaggedAndShared() throws Exception {
		Activity capture = AppHost.launch().get();
		// Two friends connected Facebook earlier, through the server's connect page.
		for (String friend : new String[] { "lens_pal", "snap_pal" }) {
			connect(CommunityTest.otherUser(friend), "facebook");
		}
		CommunityTest.logIn(capture, "snapper", "snapper-pass");
		Activity share = saveSnap(capture);
		int snapId = SnapbucketApp.getInstance().getAppState().getSnapId();
		byte[] saved = read(snap(snapId).processedQueueItem.getMediaUri());

		// Tagging needs Facebook: the tag button sends the user to connect it first.
		share.findViewById(R.id.btn_tag).performClick();
		Intent configure = next(share, ConfigureShareActivity.class);
		Activity connect = Robolectric.buildActivity(ConfigureShareActivity.class, configure).setup().get();
		WebView web = connect.findViewById(R.id.share_configure_web_view);
		AppHost.waitFor(() -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
		browseToCallback(web, Shadows.shadowOf(web).getLastLoadedUrl());
		assertTrue(connect.isFinishing());
		Shadows.shadowOf(share).receiveResult(configure, Shadows.shadowOf(connect).getResultCode(),
				Shadows.shadowOf(connect).getResultIntent());
		View facebook = share.findViewById(R.id.share_services).findViewWithTag(row("FACEBOOK"));
		ToggleButton toggle = facebook.findViewById(R.id.tb_service);
		AppHost.waitFor(() -> toggle.getVisibility() == View.VISIBLE);
		if (!toggle.isChecked()) {
			facebook.performClick();
		}
		// and the native share (the Email row)
		View email = share.findViewById(R.id.share_services).findViewWithTag(row("EMAIL"));
		if (!((ToggleButton) email.findViewById(R.id.tb_service)).isChecked()) {
			email.performClick();
		}

		// Tag a friend.
		share.findViewById(R.id.btn_tag).performClick();
		pickFriends(share, 1);
		assertEquals("lens_pal@facebook", ((TextView) share.findViewById(R.id.tv_who_details)).getText().toString());

		((EditText) share.findViewById(R.id.et_what)).setText("Red and blue");
		((EditText) share.findViewById(R.id.et_where)).setText("Home");
		List<Integer> progress = new ArrayList<>();
		SnapsManager.getInstance().addSnapStatusListener(new DefaultSnapStatusListener() {
			@Override
			public void onUploadUpdate(Snap snap, int percent) {
				progress.add(percent);
			}
		});
		share.findViewById(R.id.b_forward).performClick();
		Intent detail = next(share, MediaDetailActivity.class);
		assertEquals("POST_SHARE", detail.getStringExtra("mode"));
		Activity post = Robolectric.buildActivity(MediaDetailActivity.class, detail).setup().get();
		// The native share: Android's chooser for a send intent carrying the saved image.
		Intent chooser = Shadows.shadowOf(post).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(Arrays.equals(saved, read(send.getParcelableExtra(Intent.EXTRA_STREAM))));

		AppHost.waitFor(() -> runServices() && snap(snapId).jobStatus == Snap.JobStatus.FINISHED);
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		Object api = field(null, "api");
		Object media = ((List<?>) field(api, "media")).get(0);
		assertTrue(Arrays.equals(saved, (byte[]) field(media, "data")));
		assertEquals("Red and blue", field(media, "title"));
		String tags = field(media, "tags").toString();
		assertTrue(tags, tags.contains("\"tag\":\"Home\",\"tagtype\":\"where\""));
		assertTrue(tags, tags.contains("\"tagobject\":\"facebook-lens_pal\""));
		// The share to Facebook, and the note to the tagged friend there.
		String shares = field(api, "shares").toString();
		assertTrue(shares, shares.contains("\"message\":\"Red and blue at Home, a #Snaps snap\""));
		assertTrue(shares, shares.contains("\"facebook_friends\":\"facebook-lens_pal\""));

		// Settings' "Invite friends", both picked: the invitation is a share of its picture the server records.
		assertTrue(Shadows.shadowOf(capture).clickMenuItem(R.id.menu_settings));
		ActivityController<SnapbucketPreferences> settings = Robolectric.buildActivity(SnapbucketPreferences.class,
				next(capture, SnapbucketPreferences.class)).setup();
		settings.get().findPreference("invite_friends").performClick(settings.get().getPreferenceScreen());
		pickFriends(settings.get(), 2);
		settings.pause().resume();
		AppHost.waitFor(() -> settings.get().getString(R.string.media_detail_toast_invite_success).equals(ShadowToast.getTextOfLatestToast()));
		List<?> all = (List<?>) field(api, "shares");
		String invitation = all.get(all.size() - 1).toString().replace("\\/", "/");
		assertTrue(invitation, invitation.contains("\"link\":\"http://m.bellazo.com/snapbucket/icon.png\"")
				&& invitation.contains("\"facebook_friends\":\"facebook-lens_pal,facebook-snap_pal\""));
	}

	/** Picks the first friends in the friend picker the screen opened; the result goes back to it. */
	private static void pickFriends(Activity from, int count) throws Exception {
		Intent pick = next(from, FriendPickerActivity.class);
		Activity picker = Robolectric.buildActivity(FriendPickerActivity.class, pick).setup().get();
		ListView friends = picker.findViewById(R.id.friend_list);
		AppHost.waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() > count);
		for (int row = 0, picked = 0; picked < count; row++) {
			if (friends.getAdapter().getItem(row) instanceof Friend) { // else a section header
				friends.performItemClick(friends.getAdapter().getView(row, null, friends), row, row);
				picked++;
			}
		}
		picker.findViewById(R.id.b_forward).performClick();
		Shadows.shadowOf(from).receiveResult(pick, Shadows.shadowOf(picker).getResultCode(),
				Shadows.shadowOf(picker).getResultIntent());
	}

	public static Snap snap(int id) {
		return SnapsManager.getInstance().getSnapsBO().getByIdFriendly(id);
	}

	/** Connects a share service for a user through the server's connect page, outside the app. */
	public static void connect(User user, String service) throws Exception {
		SiteLoginStrategy site = new SiteLoginStrategy(user, "http://" + ServerUtils.getWebHost() + "/connectcb/"
				+ service + "_start?display=touch&callback=pbapp%3A%2F%2Flocalhost");
		Host.getInstance().getApiService().execute(site);
		assertTrue(browse(site.getSignedUrl()).startsWith("pbapp://localhost"));
	}

	/** Plays the web view: follows the page's redirects and its Allow link until the app's callback. */
	static void browseToCallback(WebView web, String url) throws Exception {
		WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, browse(url)));
	}

	/** Loads pages from the url on, following redirects and Allow links; returns the first non-http url. */
	private static String browse(String url) throws Exception {
		while (url.startsWith("http")) {
			url = link(url, "Allow");
		}
		return url;
	}

	/** Loads the page at url, following redirects; returns the address of its link with that text, or a non-http redirect. */
	static String link(String url, String text) throws Exception {
		// as a web view does, the spaces in the signed url go as %20
		url = url.replace(" ", "%20");
		while (true) {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setInstanceFollowRedirects(false);
			if (c.getResponseCode() / 100 == 3) {
				url = URI.create(url).resolve(c.getHeaderField("Location")).toString();
				if (!url.startsWith("http")) {
					return url;
				}
				continue;
			}
			String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			Matcher link = Pattern.compile("href=\"([^\"]*)\">" + text + "</a>").matcher(page);
			assertTrue(page, link.find());
			return URI.create(url).resolve(link.group(1).replace("&amp;", "&")).toString();
		}
	}

	static byte[] read(Uri uri) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
			return in.readAllBytes();
		}
	}

	/** The tag ShareServices puts on a service's row (its private enum constant). */
	private static Object row(String name) throws Exception {
		for (Class<?> c : ShareServices.class.getDeclaredClasses()) {
			if (c.isEnum()) {
				for (Object constant : c.getEnumConstants()) {
					if (constant.toString().equals(name)) {
						return constant;
					}
				}
			}
		}
		throw new AssertionError(name);
	}

	/** Takes a photo and saves it unstyled with the forward button; returns the share screen. */
	public static Activity saveSnap(Activity capture) throws Exception {
		// The image processing service, bound as the system binds it.
		SnapbucketApp app = SnapbucketApp.getInstance();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ImageProcessingService.class),
				Robolectric.buildService(ImageProcessingService.class).create().get()
						.onBind(ImageProcessingService.createIntent(app)));
		AppHost.createSurface((SurfaceView) capture.findViewById(R.id.sv_camera));
		View shutter = capture.findViewById(R.id.b_capture);
		AppHost.waitFor(() -> StandInCamera.OPENED != null && Shadows.shadowOf(StandInCamera.OPENED).isPreviewing());
		AppHost.waitFor(() -> shutter.isEnabled());
		shutter.performClick();
		AppHost.waitFor(() -> Shadows.shadowOf(capture).peekNextStartedActivity() != null);
		Activity personalize = Robolectric.buildActivity(PersonalizeActivity.class,
				next(capture, PersonalizeActivity.class)).setup().get();
		ImageView preview = personalize.findViewById(R.id.iv_img_preview);
		AppHost.waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);
		personalize.findViewById(R.id.b_forward).performClick();
		AppHost.waitFor(() -> Shadows.shadowOf(personalize).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(ShareActivity.class, next(personalize, ShareActivity.class)).setup().get();
	}

	public static Intent next(Activity from, Class<? extends Activity> expected) {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Delivers the app's start requests for its foreground service, as Android would: to the
	 * running service, or to a new one once it stopped itself. (The image service is bound.)
	 * Always true.
	 */
	public static boolean runServices() {
		Intent intent;
		while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (!SnapbucketForegroundService.class.getName().equals(intent.getComponent().getClassName())) {
				continue;
			}
			if (service == null || Shadows.shadowOf((Service) service.get()).isStoppedBySelf()) {
				if (service != null) {
					service.destroy();
				}
				service = Robolectric.buildService(SnapbucketForegroundService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		return true;
	}

	/** A field of the stand-in server's state (of ApiServer itself for a null owner). */
	public static Object field(Object owner, String name) throws Exception {
		Field f = (owner == null ? ApiServer.class : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
