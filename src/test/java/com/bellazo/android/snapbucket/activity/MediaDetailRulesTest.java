/*
 * Drives the comment screen and the media detail screen under Robolectric to check their rules. A
 * blank comment is refused, input stops at 500 characters, a server rejection is shown in a
 * dialog, comments load in pages of 25, and a logged-out user's like or comment leads to login.
 * The media and compose helpers build a minimal Media and a comment-mode compose screen, and shows
 * and dialogShows search a view tree for visible text. Checks on dialogs and list rows go through
 * AppHost.waitFor because these appear asynchronously.
 */
package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.R;
import com.bellazo.api.service.MediaAddCommentStrategy;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;


import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import stubdevice.AppHost;
import stubserver.ApiServer;

/**
 * The rules of the comment screen and of the detail's like and comment actions.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDetailRulesTest {

	/**
	 * Only the browse URL and the owner's username are set; every other field is left at its
	 * default.
	 */
	private static Media media(String browseUrl) {
		Media media = new Media();
		media.setBrowseUrl(browseUrl);
		media.setUsername("snapper");
		return media;
	}

	private static ComposeMessageActivity compose(Media media) {
		Intent intent = ComposeMessageActivity.makeIntent(RuntimeEnvironment.getApplication(), "test", "options_menu",
				ComposeMessageActivity.Mode.Comment, media);
		// setup() takes the activity through create, start and resume, so its views exist before
		// the test reads them.
		return Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
	}

	/**
	 * Depth-first search: a TextView matches on exact text, and a ViewGroup matches if any
	 * descendant does. Any other view, or an empty group, gives false; the instanceof test in the
	 * loop condition means a non-group runs no iterations.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private static boolean dialogShows(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the most recent dialog is searched, and it must still be showing, so text in an
		// earlier or dismissed dialog does not count.
		return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
	}

	@Test
	public void anEmptyCommentIsRefusedAndAnOverLongOneCut() throws Exception {
		ComposeMessageActivity compose = compose(media("http://s1.bellazo.com/albums/ab1/snapper/?action=view&current=a.jpg"));
		EditText message = (EditText) compose.findViewById(R.id.et_message);
		TextView counter = (TextView) compose.findViewById(R.id.tv_char_count);
		// The counter shows the characters left against the limit, so an empty field reads
		// 500/500.
		assertEquals("500/500", counter.getText().toString());

		// Three spaces count as no comment: the no-comment error must appear and the screen must
		// stay open.
		message.setText("   ");
		compose.findViewById(R.id.b_forward).performClick();
		AppHost.waitFor(() -> dialogShows(compose.getString(R.string.compose_message_error_no_comment)));
		assertFalse(compose.isFinishing());

		// 600 characters are typed but 500 are kept, so the counter drops to 0/500.
		message.setText(StringUtils.repeat("x", 600));
		assertEquals(500, message.length());
		assertEquals("0/500", counter.getText().toString());
	}

	@Test
	public void aCommentTheServerRejectsShowsItsError() throws Exception {
		// The login lets the comment reach the server, which has no media at this URL; its message
		// comes back inside the comment-failed string.
		MediaDetailJobTest.login(AppHost.launch().get(), "snapper", "snapper-pass");

		ComposeMessageActivity compose = compose(media("http://s1.bellazo.com/albums/ab1/snapper/?action=view&current=gone.jpg"));
		((EditText) compose.findViewById(R.id.et_message)).setText("Nice");
		compose.findViewById(R.id.b_forward).performClick();
		AppHost.waitFor(() -> dialogShows(compose.getString(R.string.compose_message_error_comment_failed_exception,
				"No such media: http://s1.bellazo.com/albums/ab1/snapper/?action=view&current=gone.jpg")));
		assertFalse(compose.isFinishing());
	}

	@Test
	public void commentsComeInPagesOf25() throws Exception {
		// The 27 comments are added straight through the API service, so the detail has to page:
		// 25 on the first page and 2 on the second.
		ApiServer.start();
		User pal = CommunityTest.otherUser();
		Media media = MediaDetailJobTest.upload(pal, "Pages");
		for (int i = 1; i <= 27; i++) {
			Host.getInstance().getApiService().execute(new MediaAddCommentStrategy(pal, media, "note " + i));
		}

		Intent intent = MediaDetailActivity.makeIntent(RuntimeEnvironment.getApplication(), "test", media);
		Activity detail = Robolectric.buildActivity(MediaDetailActivity.class, intent).setup().get();
		ListView comments = (ListView) detail.findViewById(R.id.lv_comments);
		AppHost.waitFor(() -> "27".equals(((TextView) detail.findViewById(R.id.tv_comment_count)).getText().toString()));
		// the first page holds 25; showing the 27th row fetches the next page
		assertEquals("Loading...", commentAt(comments, 27));
		AppHost.waitFor(() -> commentAt(comments, 27).endsWith("note 27"));
		assertTrue(commentAt(comments, 25).endsWith("note 25"));
	}

	/** The text of the comment row at the list position (the header is position 0). */
	private static String commentAt(ListView list, int position) {
		// Calling getView directly builds the row even if it is off screen, and that is what
		// triggers the next-page fetch for row 27.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.tv_comment)).getText().toString();
	}

	@Test
	public void likeAndCommentSendALoggedOutUserToLogin() throws Exception {
		Intent intent = MediaDetailActivity.makeIntent(RuntimeEnvironment.getApplication(), "test",
				media("http://s1.bellazo.com/albums/ab1/snapper/?action=view&current=a.jpg"));
		Activity detail = Robolectric.buildActivity(MediaDetailActivity.class, intent).setup().get();

		// Without a login, both the like count and the add-comment button start the login screen;
		// the final null check shows that exactly two activities were started.
		detail.findViewById(R.id.tv_like_count).performClick();
		assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		detail.findViewById(R.id.btn_add_comment).performClick();
		assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Shadows.shadowOf(detail).getNextStartedActivity() == null);
	}
}
