package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.task.UserGetInfoTask;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.core.LoginManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubdevice.AppHost;

@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {

	@Test
	public void welcomeLogInGoesThroughTheServersLoginPageAndSurvivesARestart() throws Exception {
		LoginActivity login = openLogin(AppHost.launch().get());
		logIn(login, "snapper", "snapper-pass");
		assertEquals("snapper", Host.getInstance().getUsername());
		assertTrue(login.isFinishing());

		// A restart: the new process's LoginManager reads the user back as SnapbucketApp.onCreate does.
		LoginManager restarted = new LoginManager(SnapbucketApp.getInstance());
		restarted.initialize();
		assertTrue(restarted.isLoggedIn());
		assertEquals("snapper", restarted.getUsername());
		assertEquals(Host.getInstance().getUser().getOauthToken(), restarted.getUser().getOauthToken());
		// ... and the kept access token still signs calls: the user's info is fetched with it.
		UserGetInfoTask info = new UserGetInfoTask(restarted.getUser(), "snapper");
		info.run();
		AppHost.waitFor(() -> info.getUserInfo() != null);
		assertEquals("tos-2012", info.getUserInfo().getOffer());
	}

	/** CaptureActivity's first-use welcome dialog (DIALOG_WELCOME = 2) offers the login. */
	public static LoginActivity openLogin(Activity capture) {
		DialogFragment welcome = (DialogFragment) ((FragmentActivity) capture).getSupportFragmentManager().findFragmentByTag("2");
		welcome.getDialog().findViewById(R.id.btn_log_in).performClick();
		Intent next = Shadows.shadowOf(capture).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
	}

	/** Logs in on the gate's web view: the server's page filled in and posted as the browser would. */
	public static void logIn(Activity login, String username, String password) throws Exception {
		// OAuthLogin got a request token and loads the server's login page.
		final WebView web = (WebView) login.findViewById(R.id.wv_login);
		AppHost.waitFor(() -> Shadows.shadowOf(web).getLastLoadedUrl().contains("/externallogin?"));
		String pageUrl = Shadows.shadowOf(web).getLastLoadedUrl();
		WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
		String page = read(new URL(pageUrl).openConnection());
		client.onPageFinished(web, pageUrl);

		// The user fills in the page's form; its redirect goes to the callback the widget watches.
		Matcher token = Pattern.compile("name=\"oauth_token\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(token.find());
		HttpURLConnection post = (HttpURLConnection) new URL(new URL(pageUrl), "/externallogin").openConnection();
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("oauth_token=" + URLEncoder.encode(token.group(1), "UTF-8")
					+ "&username=" + username + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, post.getResponseCode());
		String callback = post.getHeaderField("Location");
		if (!client.shouldOverrideUrlLoading(web, callback)) {
			client.onPageStarted(web, callback, null);
		}
		AppHost.waitFor(() -> Host.isLoggedIn());
	}

	private static String read(java.net.URLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
