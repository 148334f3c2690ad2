/*
 * Drives the settings screen's share rows end to end: it logs in, opens the settings from the
 * capture menu, connects Facebook by playing the server's connect page in the web view,
 * disconnects it, then declines Twitter. Each step is checked twice, once on the row's status text
 * through status() and once on the server's connection map through connections(). Each activity is
 * built by hand from the intent the previous screen started, so every result must be handed back
 * to prefs with receiveResult before the row can change.
 */
package com.bellazo.android.snapbucket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellazo.android.commons.activity.share.ConfigureShareActivity;
import com.bellazo.android.commons.share.SharingService;
import com.bellazo.android.snapbucket.activity.CommunityTest;
import com.bellazo.android.snapbucket.activity.prefs.SettingsTest;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferences;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubdevice.AppHost;

/**
 * A share service connected from the settings through the server's page shows connected;
 * disconnected, it shows off again and the server no longer holds the connection; one declined on
 * the page shows that it could not be connected.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareConnectionTest {

	@Test
	public void facebookConnectsThroughTheServersPageAndDisconnects() throws Exception {
		Activity capture = AppHost.launch().get();
		CommunityTest.logIn(capture, "snapper", "snapper-pass");
		assertTrue(Shadows.shadowOf(capture).clickMenuItem(R.id.menu_settings));
		// next() takes the intent queued by the menu click and asserts it targets
		// SnapbucketPreferences before the activity is built from it.
		PreferenceActivity prefs = Robolectric.buildActivity(SnapbucketPreferences.class,
				UploadShareTest.next(capture, SnapbucketPreferences.class)).setup().get();
		// Rows are found by position, Facebook at index 0 and Twitter at index 1 below, so
		// reordering the share category breaks both lookups.
		Preference facebook = ((PreferenceGroup) prefs.findPreference("preferences_category_share")).getPreference(0);
		assertEquals(prefs.getString(R.string.share_destination_unconfigured), status(prefs, facebook));

		SettingsTest.click(prefs, facebook);
		Intent configure = UploadShareTest.next(prefs, ConfigureShareActivity.class);
		Activity connect = Robolectric.buildActivity(ConfigureShareActivity.class, configure).setup().get();
		WebView web = connect.findViewById(R.id.share_configure_web_view);
		// The connect page's url is set asynchronously, so the test waits for it before following
		// the page's links.
		AppHost.waitFor(() -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
		UploadShareTest.browseToCallback(web, Shadows.shadowOf(web).getLastLoadedUrl());
		// Without this hand-off the settings never see the connect result, because the connect
		// activity was not started by prefs through Android.
		Shadows.shadowOf(prefs).receiveResult(configure, Shadows.shadowOf(connect).getResultCode(),
				Shadows.shadowOf(connect).getResultIntent());
		String connected = prefs.getString(R.string.share_destination_configured, "snapper@facebook");
		// The row's status changes only after the app processes the result, so it is polled rather
		// than read once.
		AppHost.waitFor(() -> connected.equals(status(prefs, facebook)));
		assertTrue(connections().containsKey("facebook"));

		// Tapped again it offers the disconnect; Yes removes the connection on the server.
		SettingsTest.click(prefs, facebook);
		// The positive button is the Yes that confirms the disconnect.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The service's own state is awaited first so the status read below no longer shows the
		// old connection.
		AppHost.waitFor(() -> !SharingService.FACEBOOK.isConfigured());
		assertEquals(prefs.getString(R.string.share_destination_unconfigured), status(prefs, facebook));
		assertTrue(connections().isEmpty());

		// Twitter's page declined: the settings tell that the service could not be connected.
		Preference twitter = ((PreferenceGroup) prefs.findPreference("preferences_category_share")).getPreference(1);
		SettingsTest.click(prefs, twitter);
		configure = UploadShareTest.next(prefs, ConfigureShareActivity.class);
		Activity decline = Robolectric.buildActivity(ConfigureShareActivity.class, configure).setup().get();
		WebView page = decline.findViewById(R.id.share_configure_web_view);
		AppHost.waitFor(() -> Shadows.shadowOf(page).getLastLoadedUrl() != null);
		String deny = UploadShareTest.link(Shadows.shadowOf(page).getLastLoadedUrl(), "Deny");
		// The client must claim the Deny callback url itself rather than let the web view load it.
		assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, deny));
		Shadows.shadowOf(prefs).receiveResult(configure, Shadows.shadowOf(decline).getResultCode(),
				Shadows.shadowOf(decline).getResultIntent());
		// The failure is reported in a dialog, so its whole view text is searched for the message.
		assertTrue(CommunityTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(prefs.getString(R.string.preferences_share_config_fail)));
		assertTrue(connections().isEmpty());
	}

	/** The status line the preference shows. */
	private static String status(PreferenceActivity prefs, Preference preference) {
		// getView builds the row's view from the preference inside the settings list, and the
		// status text is read from that view.
		return ((TextView) preference.getView(null, (ListView) prefs.findViewById(android.R.id.list))
				.findViewById(R.id.share_destination_status)).getText().toString();
	}

	/** The share connections the server holds for snapper. */
	private static Map<?, ?> connections() throws Exception {
		// field(null, "api") reads ApiServer's static api object, and the values of its users map
		// are scanned for the snapper account.
		for (Object account : ((Map<?, ?>) UploadShareTest.field(UploadShareTest.field(null, "api"), "users")).values()) {
			if ("snapper".equals(UploadShareTest.field(account, "username"))) {
				return (Map<?, ?>) UploadShareTest.field(account, "connections");
			}
		}
		// Fails the test plainly if the server holds no snapper account.
		throw new AssertionError("no snapper");
	}
}
