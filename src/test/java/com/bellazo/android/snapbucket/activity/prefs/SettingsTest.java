/*
 * Logs in, creates a Trips album on the server, opens the settings screen from the capture menu
 * and drives each preference through its dialog or a click. Each choice is read back through
 * SnapbucketPreferenceManager, and a second settings activity built from the same intent must show
 * the stored values. click presses a preference and idles the main looper so posted work runs;
 * choose opens a list preference's dialog when needed and clicks the entry at a value's index. The
 * share category and the plain entries are checked by the intent each click queues.
 */
package com.bellazo.android.snapbucket.activity.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.activity.share.ConfigureShareActivity;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.activity.AboutActivity;
import com.bellazo.android.snapbucket.activity.CommunityTest;
import com.bellazo.android.snapbucket.activity.FeedbackActivity;
import com.bellazo.android.snapbucket.activity.HelpActivity;
import com.bellazo.api.service.AlbumCreateStrategy;
import com.bellazo.api.service.model.Album;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubdevice.AppHost;

/**
 * The settings from the capture screen's menu, logged in: each choice is written where the app
 * reads it, the default album comes from the server's albums, and the entries open their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsWriteWhatTheAppReads() throws Exception {
		Activity capture = AppHost.launch().get();
		CommunityTest.logIn(capture, "snapper", "snapper-pass");
		Album root = new Album();
		root.setPath("/");
		// Created at the root path, so the default album list offers it as Trips with the value
		// /Trips.
		Host.getInstance().getApiService().execute(new AlbumCreateStrategy(Host.getInstance().getUser(), root, "Trips"));

		// clickMenuItem reports whether the menu item was found and handled.
		assertTrue(Shadows.shadowOf(capture).clickMenuItem(R.id.menu_settings));
		Intent intent = Shadows.shadowOf(capture).getNextStartedActivity();
		PreferenceActivity prefs = Robolectric.buildActivity(SnapbucketPreferences.class, intent).setup().get();
		// The login preference's title names the current user.
		assertEquals("Logged in as snapper", prefs.findPreference("login").getTitle().toString());

		choose(prefs, "flash-mode", "on");
		choose(prefs, "focus-mode", "auto");
		choose(prefs, "display-orientation", "270");
		choose(prefs, "image-quality", "60");
		choose(prefs, "post-capture-rotation", "90");
		click(prefs, prefs.findPreference("upload-wifi-only-enabled"));
		assertEquals("on", SnapbucketPreferenceManager.getFlashMode());
		// Focus mode is read straight from the shared preferences by its key.
		assertEquals("auto", SnapbucketPreferenceManager.getPrefs().getString("focus-mode", null));
		assertEquals(270, SnapbucketPreferenceManager.getDisplayOrientation());
		assertEquals(60, SnapbucketPreferenceManager.getImageQuality());
		assertEquals(90, SnapbucketPreferenceManager.getPostCaptureRotation());
		assertTrue(SnapbucketPreferenceManager.isWifiOnlyEnabled());

		// The album list is fetched from the server when the preference is clicked.
		final ListPreference album = (ListPreference) prefs.findPreference("default_album");
		click(prefs, album);
		// The entries are filled from the server before the dialog shows; with the dialog already
		// open, choose clicks the entry without reopening it.
		AppHost.waitFor(() -> album.getDialog() != null && album.getDialog().isShowing());
		// Entries are compared in order, so the order the server lists albums in matters.
		assertArrayEquals(new CharSequence[] { "Snapbucket", "snapper", "Trips" }, album.getEntries());
		choose(prefs, "default_album", "/Trips");
		assertEquals("/Trips", SnapbucketPreferenceManager.getDefaultAlbum());

		// A new settings screen reads the stored values back.
		prefs = Robolectric.buildActivity(SnapbucketPreferences.class, intent).setup().get();
		assertEquals("on", ((ListPreference) prefs.findPreference("flash-mode")).getValue());
		// The title shows the album's name, not the stored path /Trips.
		assertEquals("Trips", prefs.findPreference("default_album").getTitle().toString());

		// Share destinations: an unconnected service asks to be connected.
		PreferenceGroup share = (PreferenceGroup) prefs.findPreference("preferences_category_share");
		// Exactly two share services are listed; the first, facebook, is not yet connected, so
		// clicking it opens ConfigureShareActivity.
		assertEquals(2, share.getPreferenceCount());
		click(prefs, share.getPreference(0));
		Intent configure = Shadows.shadowOf(prefs).getNextStartedActivity();
		assertEquals(ConfigureShareActivity.class.getName(), configure.getComponent().getClassName());
		assertEquals("facebook", configure.getStringExtra("share_service"));

		String[] entries = { "help", HelpActivity.class.getName(), "feedback", FeedbackActivity.class.getName(),
				"about", AboutActivity.class.getName(), "invite_friends", ConfigureShareActivity.class.getName() };
		// The entries array holds key and class pairs, so i steps by 2 and entries[i + 1] is the
		// class expected for key entries[i].
		for (int i = 0; i < entries.length; i += 2) {
			click(prefs, prefs.findPreference(entries[i]));
			assertEquals(entries[i + 1], Shadows.shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
		}
		// None of the clicks finished the settings screen.
		assertFalse(prefs.isFinishing());
	}

	public static void click(PreferenceActivity prefs, Preference preference) {
		// performClick needs the root screen; idling the main looper then runs what the click
		// posted before the caller checks.
		preference.performClick(prefs.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
	}

	/** Opens the list preference's dialog (unless open) and picks the entry of the value. */
	private static void choose(PreferenceActivity prefs, String key, String value) {
		ListPreference pref = (ListPreference) prefs.findPreference(key);
		if (pref.getDialog() == null || !pref.getDialog().isShowing()) {
			click(prefs, pref);
		}
		// findIndexOfValue maps the value to its entry's position and returns -1 for a value not
		// in the list; idling afterwards lets the change be written before it is read.
		Shadows.shadowOf((AlertDialog) pref.getDialog()).clickOnItem(pref.findIndexOfValue(value));
		ShadowLooper.idleMainLooper();
	}
}
