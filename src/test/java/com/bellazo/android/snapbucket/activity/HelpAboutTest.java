package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.bellazo.android.snapbucket.R;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import stubdevice.AppHost;

/**
 * Help and About from the capture screen's menu: each shows its page from the assets, and each
 * event link of the page is trapped and does what the screen says.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

	@Test
	public void helpAndAboutShowTheirPagesAndTrapTheirLinks() throws Exception {
		Activity capture = AppHost.launch().get();

		Activity help = open(capture, R.id.menu_help, HelpActivity.class);
		ShadowWebView web = Shadows.shadowOf((WebView) help.findViewById(R.id.misc_web_view_web_view));
		assertEquals("file:///android_asset/help.html", web.getLastLoadedUrl());
		String[] expected = { "event:start_snapping", CaptureActivity.class.getName(),
				"event:go_to_settings", LoginActivity.class.getName(), // logged out: login first
				"event:feedback", FeedbackActivity.class.getName(),
				"event:mail_support", Intent.ACTION_CHOOSER,
				"event:rate_snapbucket", Intent.ACTION_VIEW,
				"event:mobile_web", Intent.ACTION_VIEW,
				"event:download_photobucket_mobile", Intent.ACTION_VIEW };
		assertEquals(expected.length / 2, clickLinks(help, "help.html", expected));
		assertEquals("file:///android_asset/help.html", web.getLastLoadedUrl());
		assertTrue(help.isFinishing()); // start snapping and settings leave help

		Activity about = open(capture, R.id.menu_about, AboutActivity.class);
		assertEquals(2, clickLinks(about, "about.html", new String[] { "event:terms", Intent.ACTION_VIEW,
				"event:privacy", Intent.ACTION_VIEW }));
		// Ten presses of the menu key unlock the hidden item, which shows the easter egg page.
		for (int i = 0; i < 10; i++) {
			about.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		}
		assertTrue(Shadows.shadowOf(about).clickMenuItem(13371337));
		ShadowWebView aboutWeb = Shadows.shadowOf((WebView) about.findViewById(R.id.misc_web_view_web_view));
		assertEquals("file:///android_asset/easter_egg.html", aboutWeb.getLastLoadedUrl());
		about.getAssets().open("easter_egg.html").close();
	}

	private static Activity open(Activity from, int menuItem, Class<? extends Activity> screen) {
		assertTrue(Shadows.shadowOf(from).clickMenuItem(menuItem));
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/**
	 * Clicks every link of the page in order, as the web view would hand it to its client, and
	 * checks what each one started. Returns the number of links.
	 */
	private static int clickLinks(Activity screen, String page, String[] expected) throws Exception {
		String html;
		try (InputStream in = screen.getAssets().open(page)) {
			html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		WebView webView = (WebView) screen.findViewById(R.id.misc_web_view_web_view);
		ShadowActivity shadow = Shadows.shadowOf(screen);
		Matcher links = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
		int count = 0;
		while (links.find()) {
			assertEquals(expected[count * 2], links.group(1));
			Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, links.group(1));
			Intent started = shadow.getNextStartedActivity();
			String what = expected[count * 2 + 1];
			assertEquals(what, what.startsWith("android.") ? started.getAction() : started.getComponent().getClassName());
			count++;
		}
		return count;
	}
}
