package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.legal.LegalManager;
import com.bellazo.android.commons.prefs.LoginPreference;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferences;
import com.bellazo.android.snapbucket.core.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubdevice.AppHost;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Test
	public void loginPreferenceLogsOutAndAnExpiredTokenToo() throws Exception {
		FragmentActivity capture = (FragmentActivity) AppHost.launch().get();
		WebLoginTest.logIn(WebLoginTest.openLogin(capture), "snapper", "snapper-pass");

		// Settings from the capture menu: the login preference, confirmed, logs out.
		SnapbucketPreferences prefs = (SnapbucketPreferences) open(capture, SnapbucketPreferences.class);
		ListView list = prefs.getListView();
		ListAdapter items = list.getAdapter();
		int row = 0;
		while (!(items.getItem(row) instanceof LoginPreference)) {
			row++;
		}
		Shadows.shadowOf(list).performItemClick(row);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(Host.isLoggedIn());
		assertTrue(prefs.isFinishing());
		LoginManager restarted = new LoginManager(SnapbucketApp.getInstance());
		restarted.initialize();
		assertFalse(restarted.isLoggedIn());

		// Secure screens ask again: settings now lead to the login screen, its gate showing.
		LoginActivity again = (LoginActivity) open(capture, LoginActivity.class);
		assertEquals(View.VISIBLE, ((View) again.findViewById(R.id.wv_login).getParent()).getVisibility());

		// Logged in again, the server forgets the token (a restart of the server); the next call
		// answers code 7 and DirectApiService logs out.
		WebLoginTest.logIn(again, "snapper", "snapper-pass");
		ApiServer.stop();
		ApiServer.start();
		LegalManager.INSTANCE.checkForOffer();
		AppHost.waitFor(() -> !Host.isLoggedIn());
	}

	/** Settings from the capture menu; the screen the app starts for it. */
	private static android.app.Activity open(FragmentActivity capture, Class<? extends android.app.Activity> screen) {
		assertTrue(Shadows.shadowOf(capture).clickMenuItem(R.id.menu_settings));
		Intent next = Shadows.shadowOf(capture).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}
}
