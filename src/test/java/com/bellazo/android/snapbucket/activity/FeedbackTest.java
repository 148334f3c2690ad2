package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.UploadShareTest;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferences;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import stubdevice.AppHost;
import stubserver.ApiServer;

/**
 * Feedback from the settings: a blank text is refused with the screen's error and nothing is
 * sent; a text goes to the server with the device's maker and model, and the screen closes. A send
 * that fails shows its error and leaves the screen able to send again.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Test
	public void feedbackReachesTheServer() throws Exception {
		Activity capture = AppHost.launch().get();
		CommunityTest.logIn(capture, "snapper", "snapper-pass");

		assertTrue(Shadows.shadowOf(capture).clickMenuItem(R.id.menu_settings));
		PreferenceActivity prefs = Robolectric.buildActivity(SnapbucketPreferences.class,
				Shadows.shadowOf(capture).getNextStartedActivity()).setup().get();
		prefs.findPreference("feedback").performClick(prefs.getPreferenceScreen());
		Intent next = Shadows.shadowOf(prefs).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
		Activity feedback = Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();
		View send = feedback.findViewById(R.id.b_forward);

		((EditText) feedback.findViewById(R.id.et_feedback)).setText("   ");
		send.performClick();
		assertEquals(feedback.getString(R.string.feedback_blank_comment_message),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((EditText) feedback.findViewById(R.id.et_feedback)).setText(" Love the bokeh stars ");
		send.performClick();
		AppHost.waitFor(feedback::isFinishing);
		@SuppressWarnings("unchecked")
		List<JSONObject> stored = (List<JSONObject>) UploadShareTest.field(UploadShareTest.field(null, "api"), "feedback");
		assertEquals(1, stored.size());
		JSONObject sent = stored.get(0);
		assertEquals("snapper", sent.getString("username"));
		assertEquals("Love the bokeh stars", sent.getString("comment"));
		assertEquals(Build.MANUFACTURER, sent.getString("manufacturer"));
		assertEquals(Build.MODEL + " (" + Build.VERSION.RELEASE + ")", sent.getString("model"));

		// With the server out of reach the send fails: its error shows and the screen can send again.
		ApiServer.stop();
		Activity retry = Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();
		((EditText) retry.findViewById(R.id.et_feedback)).setText("Love the bokeh stars");
		retry.findViewById(R.id.b_forward).performClick();
		AppHost.waitFor(() -> Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith(retry.getString(R.string.feedback_send_error_message, "")));
		assertTrue(retry.findViewById(R.id.b_forward).isEnabled());
	}
}
