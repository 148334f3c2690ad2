/*
 * Runs the whole share path from a photo's detail: log in, upload and tag a photo, connect
 * Facebook, refresh the sharing services, and register a mail app with the package manager. The
 * share button's action dialog must then list Facebook but not Twitter, and the mail entry must
 * carry the media's short URL. Choosing Facebook must open the compose screen, whose send finishes
 * with a success result.
 */
package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.share.SharingService;
import com.bellazo.android.commons.share.SharingServiceProvider;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.UploadShareTest;
import com.bellazo.android.snapbucket.dialog.MediaActionDialog;
import com.bellazo.api.service.MediaGetStrategy;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.TagImpl;
import com.bellazo.api.service.model.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import stubdevice.AppHost;

/**
 * Sharing a photo from its detail: the share button's action dialog offers the services the user
 * connected, and Facebook opens the message screen in that mode, which sends through the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaShareJobTest {

	@Test
	public void shareFromTheDetailSendsToFacebookThroughTheServer() throws Exception {
		Activity capture = AppHost.launch().get();
		User snapper = MediaDetailJobTest.login(capture, "snapper", "snapper-pass");
		Media media = MediaDetailJobTest.upload(snapper, "Harbour");
		MediaDetailJobTest.tag(snapper, media, new TagImpl("Snapbucket", null));
		UploadShareTest.connect(snapper, "facebook");
		// refresh() returns the running task, and the wait on isFinished lets the connected
		// services be known before the detail and its dialog open.
		SimpleAsyncTask refresh = SharingServiceProvider.getInstance(RuntimeEnvironment.getApplication(), snapper).refresh();
		AppHost.waitFor(() -> refresh.isFinished());

		// a mail app on the device takes plain-text shares
		ResolveInfo mail = new ResolveInfo();
		// Label, activity name and application package are filled in so the package manager can
		// return this entry for an ACTION_SEND text/plain query.
		mail.nonLocalizedLabel = "Mail";
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = "com.example.mail";
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);

		MediaDetailActivity detail = MediaDetailJobTest.openFromPopular(capture).get();
		// A like count of 0 shows that the detail has loaded its media before the share button is
		// pressed.
		AppHost.waitFor(() -> "0".equals(((TextView) detail.findViewById(R.id.tv_like_count)).getText().toString()));

		// the share button opens the action dialog: Facebook (connected) is offered, Twitter not
		detail.findViewById(R.id.b_forward).performClick();
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MediaActionDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView options = (ListView) dialog.findViewById(R.id.lv_options);
		List<String> labels = new ArrayList<String>();
		// Each item is a MediaActionDialog.Action; collecting the labels lets a failing assert
		// print the whole list.
		for (int i = 0; i < options.getCount(); i++) {
			labels.add(((MediaActionDialog.Action) options.getItemAtPosition(i)).label);
		}
		assertTrue(labels.toString(), labels.contains(SharingService.FACEBOOK.getFriendlyName()));
		assertTrue(labels.toString(), !labels.contains(SharingService.TWITTER.getFriendlyName()));
		// the mail app gets the short url that MediaGetTask brought
		MediaGetStrategy get = new MediaGetStrategy(media.getBrowseUrl());
		get.setIncludeLinks(true);
		Host.getInstance().getApiService().execute(get);
		Intent toMail = ((MediaActionDialog.Action) options.getItemAtPosition(labels.indexOf("Mail"))).intent;
		assertTrue(toMail.getStringExtra(Intent.EXTRA_TEXT).contains(get.getMedia().getShortUrl()));
		int facebook = labels.indexOf(SharingService.FACEBOOK.getFriendlyName());
		// performItemClick needs a row view, so the adapter builds one for the Facebook position,
		// and that position also serves as the id.
		options.performItemClick(options.getAdapter().getView(facebook, null, options), facebook, facebook);

		ComposeMessageActivity compose = MediaDetailJobTest.follow(detail, ComposeMessageActivity.class);
		// In Facebook mode the counter starts at 700, against 500 in comment mode.
		assertEquals("700/700", ((TextView) compose.findViewById(R.id.tv_char_count)).getText().toString());
		((EditText) compose.findViewById(R.id.et_message)).setText("Look at this harbour");
		compose.findViewById(R.id.b_forward).performClick();
		AppHost.waitFor(() -> compose.isFinishing());
		assertTrue(ComposeMessageActivity.isSuccess(Shadows.shadowOf(compose).getResultCode(), null));
	}
}
