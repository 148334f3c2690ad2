/*
 * Walks sign-up from the welcome dialog through the login WebView to a logged-in app. The page the
 * WebView loads is fetched directly to read its oauth_token. The sign-up form is then posted with
 * HttpURLConnection, first with a taken name and then with a new one. The redirect from the
 * successful post is fed to the WebView's client, and the app must then be logged in as the new
 * user with the login screen finishing.
 */
package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.R;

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

/**
 * The welcome dialog's "Sign up" opens the server's login page; its sign-up form refuses a taken
 * name, then makes the new account, and the app ends logged in as it.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Test
	public void signUpOnTheLoginPageLogsInTheNewUser() throws Exception {
		FragmentActivity capture = (FragmentActivity) AppHost.launch().get();
		// The welcome dialog is looked up as the fragment tagged "2".
		DialogFragment welcome = (DialogFragment) capture.getSupportFragmentManager().findFragmentByTag("2");
		welcome.getDialog().findViewById(R.id.tv_signup).performClick();
		Intent next = Shadows.shadowOf(capture).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		WebView web = login.findViewById(R.id.wv_login);
		// The wait ends once the WebView has moved on to the external login page. Its URL is then
		// used to fetch the form and as the base for posting.
		AppHost.waitFor(() -> Shadows.shadowOf(web).getLastLoadedUrl().contains("/externallogin?"));
		String pageUrl = Shadows.shadowOf(web).getLastLoadedUrl();
		Matcher token = Pattern.compile("name=\"oauth_token\" value=\"([^\"]*)\"").matcher(
				new String(new URL(pageUrl).openStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(token.find());
		// The username comes last so each attempt can append its own name to the same form body.
		String form = "oauth_token=" + URLEncoder.encode(token.group(1), "UTF-8")
				+ "&email=newbie%40example.com&password=newbie-pass&tosaccepted=true&username=";

		// A taken name: the page says so and makes no account (the e-mail is still free below).
		HttpURLConnection taken = signUp(pageUrl, form + "snapper");
		// A refused sign-up answers 200 with the error on the page rather than redirecting.
		assertEquals(200, taken.getResponseCode());
		assertTrue(new String(taken.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Username already taken"));

		HttpURLConnection made = signUp(pageUrl, form + "newbie");
		// Success answers 302; because redirects are not followed, the Location header can be
		// handed to the WebView client.
		assertEquals(302, made.getResponseCode());
		WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
		// If the client does not take over the URL, onPageStarted is called instead; these are the
		// two paths a WebView would give the client.
		if (!client.shouldOverrideUrlLoading(web, made.getHeaderField("Location"))) {
			client.onPageStarted(web, made.getHeaderField("Location"), null);
		}
		AppHost.waitFor(() -> Host.isLoggedIn());
		assertEquals("newbie", Host.getInstance().getUsername());
		assertTrue(login.isFinishing());
	}

	/** Posts the page's sign-up form as the browser would. */
	private static HttpURLConnection signUp(String pageUrl, String form) throws Exception {
		// The post goes to /externallogin, resolved against the page URL so it reaches the same
		// host.
		HttpURLConnection post = (HttpURLConnection) new URL(new URL(pageUrl), "/externallogin").openConnection();
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return post;
	}
}
