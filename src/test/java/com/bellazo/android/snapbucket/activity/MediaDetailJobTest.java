package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.datasource.BaseRowData;
import com.bellazo.android.snapbucket.util.SBClickableSpan;
import com.bellazo.api.service.MediaAddCommentStrategy;
import com.bellazo.api.service.MediaAddTagStrategy;
import com.bellazo.api.service.MediaCommentsStrategy;
import com.bellazo.api.service.MediaGetStrategy;
import com.bellazo.api.service.UploadStrategy;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.Tag;
import com.bellazo.api.service.model.TagImpl;
import com.bellazo.api.service.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import stubdevice.AppHost;

/**
 * From the launcher to the popular tab and into a photo's detail: the image, title, owner, likes
 * and tags come from the server, then a comment is added, the photo is liked and unliked, and a
 * user name in a comment opens that user's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDetailJobTest {

	@Test
	public void popularPhotoShowsItsDetailTakesACommentAndALike() throws Exception {
		Activity capture = AppHost.launch().get();
		User snapper = login(capture, "snapper", "snapper-pass");
		Media media = upload(snapper, "Harbour at dusk");
		tag(snapper, media, new TagImpl("Snapbucket", null), new TagImpl(Tag.Type.WHERE, "Lisbon", null),
				new TagImpl(Tag.Type.WHO_PHOTOBUCKET, "Ana", "ana"));
		Host.getInstance().getApiService().execute(new MediaAddCommentStrategy(snapper, media, "Taken at six"));

		ActivityController<MediaDetailActivity> shown = openFromPopular(capture);
		MediaDetailActivity detail = shown.get();

		TextView likes = (TextView) detail.findViewById(R.id.tv_like_count);
		TextView title = (TextView) detail.findViewById(R.id.tv_media_title);
		AppHost.waitFor(() -> layout(detail) && "0".equals(likes.getText().toString())
				&& ((TextView) detail.findViewById(R.id.tv_comment_count)).getText().toString().equals("1"));
		assertEquals("Harbour at dusk", title.getText().toString());
		assertEquals("snapper", ((TextView) detail.findViewById(R.id.tv_username)).getText().toString());
		assertTrue(((TextView) detail.findViewById(R.id.tv_when_where)).getText().toString().contains("Lisbon"));
		assertEquals("Ana", ((TextView) detail.findViewById(R.id.tv_who_other)).getText().toString());
		// the image comes from the server's url through the full-size cache
		android.widget.ImageView image = (android.widget.ImageView) detail.findViewById(R.id.iv_media);
		AppHost.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& Color.red(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(4, 4)) > 200);

		// like, then unlike: the count and the like button change, and the server agrees
		likes.performClick();
		AppHost.waitFor(() -> "1".equals(likes.getText().toString()));
		assertEquals(R.drawable.btn_like_selected, drawableRes(likes));
		assertEquals(1, server(media).getLikeCount());
		likes.performClick();
		AppHost.waitFor(() -> "0".equals(likes.getText().toString()));
		assertEquals(R.drawable.btn_like, drawableRes(likes));
		assertEquals(0, server(media).getLikeCount());

		// comment: the compose screen in comment mode posts it; back in the detail it is listed
		detail.findViewById(R.id.btn_add_comment).performClick();
		shown.pause().stop();
		Intent composeIntent = Shadows.shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(ComposeMessageActivity.Mode.Comment.name(), composeIntent.getStringExtra("mode"));
		ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, composeIntent).setup().get();
		EditText message = (EditText) compose.findViewById(R.id.et_message);
		message.setText("Lovely light");
		assertEquals("488/500", ((TextView) compose.findViewById(R.id.tv_char_count)).getText().toString());
		compose.findViewById(R.id.b_forward).performClick();
		AppHost.waitFor(() -> compose.isFinishing());
		assertTrue(ComposeMessageActivity.isSuccess(Shadows.shadowOf(compose).getResultCode(), null));
		MediaCommentsStrategy onServer = new MediaCommentsStrategy(media);
		Host.getInstance().getApiService().execute(onServer);
		assertEquals("Lovely light", onServer.getComments().get(1).getContent());

		Shadows.shadowOf(detail).receiveResult(composeIntent, Shadows.shadowOf(compose).getResultCode(), null);
		shown.restart().resume();
		AppHost.waitFor(() -> "2".equals(((TextView) detail.findViewById(R.id.tv_comment_count)).getText().toString()));

		// the commenter's name in a comment is a clickable span that opens their profile (here: mine)
		ListView comments = (ListView) detail.findViewById(R.id.lv_comments);
		AppHost.waitFor(() -> layout(detail) && comments.getChildCount() > 2);
		TextView first = (TextView) comments.getChildAt(1).findViewById(R.id.tv_comment);
		assertTrue(first.getText().toString().startsWith("snapper Taken at six"));
		SBClickableSpan[] spans = ((Spanned) first.getText()).getSpans(0, 7, SBClickableSpan.class);
		spans[0].onClick(first);
		MyProfileActivity profile = follow(detail, MyProfileActivity.class);

		// a photo tapped in a profile opens the detail too; its owner's name leads back there
		((TabHost) profile.findViewById(android.R.id.tabhost)).setCurrentTabByTag("uploaded");
		ListView uploaded = (ListView) profile.tabManager.getTabFragment("uploaded").getView().findViewById(R.id.lv_media);
		AppHost.waitFor(() -> layout(profile) && uploaded.getChildCount() > 0
				&& ((BaseRowData<?>) uploaded.getChildAt(0).getTag()).data != null);
		uploaded.performItemClick(uploaded.getChildAt(0), 0, uploaded.getItemIdAtPosition(0));
		MediaDetailActivity again = follow(profile, MediaDetailActivity.class);
		TextView owner = (TextView) again.findViewById(R.id.tv_username);
		assertEquals("snapper", owner.getText().toString());
		owner.performClick();
		assertTrue(again.isFinishing());
	}

	/** Launcher -> community -> popular tab -> the newest photo. */
	static ActivityController<MediaDetailActivity> openFromPopular(Activity capture) throws InterruptedException {
		capture.findViewById(R.id.b_community).performClick();
		CommunityActivity community = follow(capture, CommunityActivity.class);
		// Robolectric's TabHost keeps no tab views to click; choosing the tab is what a tap does
		((TabHost) community.findViewById(android.R.id.tabhost)).setCurrentTabByTag("popular");
		ListView list = (ListView) community.tabManager.getTabFragment("popular").getView().findViewById(R.id.lv_media);
		AppHost.waitFor(() -> layout(community) && list.getChildCount() > 0
				&& ((BaseRowData<?>) list.getChildAt(0).getTag()).data != null);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		return start(community, MediaDetailActivity.class);
	}

	/** Starts the activity the app asked for, checking it is the expected one. */
	static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) throws InterruptedException {
		AppHost.waitFor(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup();
	}

	static <T extends Activity> T follow(Activity from, Class<T> type) throws InterruptedException {
		return start(from, type).get();
	}

	/** Lays the screen out at a phone's size, as the window would. */
	public static boolean layout(Activity a) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return true;
	}

	private static int drawableRes(TextView view) {
		return Shadows.shadowOf(view.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	private static MediaGetStrategy server(Media media) throws Exception {
		MediaGetStrategy get = new MediaGetStrategy(media.getBrowseUrl());
		get.setIncludeLikes(true);
		Host.getInstance().getApiService().execute(get);
		return get;
	}

	/** Logs in through the login gate; returns the user the app now holds. */
	static User login(Activity capture, String username, String password) throws Exception {
		CommunityTest.logIn(capture, username, password);
		return Host.getInstance().getUser();
	}

	/** Uploads a red photo to the user's root album. */
	static Media upload(User user, String title) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(Color.RED);
		File file = File.createTempFile("harbour", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Media media = new Media();
		media.setName("harbour.jpg");
		media.setTitle(title);
		Album root = new Album();
		root.setPath("/");
		UploadStrategy upload = new UploadStrategy(user, root, media);
		try (FileInputStream in = new FileInputStream(file)) {
			upload.setFileInputStream(in);
			Host.getInstance().getApiService().execute(upload);
		}
		return upload.getMedia();
	}

	static void tag(User user, Media media, Tag... tags) throws Exception {
		MediaAddTagStrategy tag = new MediaAddTagStrategy(user, media);
		tag.setTags(Arrays.asList(tags));
		Host.getInstance().getApiService().execute(tag);
	}
}
