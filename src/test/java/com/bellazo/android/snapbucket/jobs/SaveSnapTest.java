package com.bellazo.android.snapbucket.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.bellazo.android.commons.upload.UploadStatus;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.SnapbucketState;
import com.bellazo.android.snapbucket.activity.PersonalizeActivity;
import com.bellazo.android.snapbucket.activity.PromoteLoginActivity;
import com.bellazo.android.snapbucket.activity.ShareActivity;
import com.bellazo.android.snapbucket.activity.WebLoginTest;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.service.SnapsManager;
import com.bellazo.android.snapbucket.supplier.EffectCategory;
import com.bellazo.android.snapbucket.widget.EffectSelector;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import stubdevice.AppHost;

/**
 * Save a styled snap with the forward button: the styled photo in the gallery at the working
 * size, the snap recorded with its uploads on hold, then the login promotion; logged in, a
 * restyled save of the same snap goes on to sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveSnapTest {

	@Test
	public void saveAStyledSnapThenRestyleItLoggedIn() throws Exception {
		ActivityController<PersonalizeActivity> controller = StyleSnapTest.openPersonalize(AppHost.launch().get());
		PersonalizeActivity personalize = controller.get();
		SnapbucketState state = SnapbucketApp.getInstance().getAppState();
		ImageView preview = personalize.findViewById(R.id.iv_img_preview);
		EffectSelector selector = personalize.findViewById(R.id.es_effects);
		Bitmap photo = StyleSnapTest.shown(preview);
		StyleSnapTest.choose(selector, EffectCategory.FILTERS, 1);
		StyleSnapTest.waitForNewPreview(preview, photo);

		assertEquals(PromoteLoginActivity.class.getName(), saveAndFollow(personalize));

		// The styled photo is a new picture in the gallery, made from the working copy (not from
		// the preview) and no larger than the final size.
		File styled = new File(state.getCurrentUri().getPath());
		assertEquals("Snapbucket", styled.getParentFile().getName());
		assertEquals(styled.getPath(), mediaStorePath(state.getCurrentMediaStoreUri()));
		BitmapFactory.Options styledSize = bounds(styled);
		BitmapFactory.Options workingSize = bounds(new File(state.getOriginalWorkingUri().getPath()));
		assertEquals(workingSize.outWidth, styledSize.outWidth);
		assertEquals(workingSize.outHeight, styledSize.outHeight);
		assertTrue(Math.max(styledSize.outWidth, styledSize.outHeight) <= SnapbucketApp.getFinalImageSize());
		assertTrue(styledSize.outWidth > preview.getDrawable().getIntrinsicWidth());
		Bitmap original = BitmapFactory.decodeFile(state.getOriginalUri().getPath());
		assertFalse(BitmapFactory.decodeFile(styled.getPath()).sameAs(original));

		// The snap is recorded, its two uploads held until the user shares it.
		Snap snap = SnapsManager.getInstance().getSnapsBO().getById(state.getSnapId());
		assertEquals(Snap.JobStatus.SAVED, snap.jobStatus);
		assertEquals(state.getOriginalMediaStoreUri(), snap.originalQueueItem.getMediaUri());
		assertEquals(state.getCurrentMediaStoreUri(), snap.processedQueueItem.getMediaUri());
		assertEquals(UploadStatus.ON_HOLD, snap.originalQueueItem.getUploadStatus());
		assertEquals(UploadStatus.ON_HOLD, snap.processedQueueItem.getUploadStatus());

		// Logged in from the login prompt (its Log in button opens sharing, behind the login gate),
		// back on this screen, another filter, then save: the same snap takes the new styling and
		// the app goes on to sharing.
		FragmentActivity promote = Robolectric.buildActivity(PromoteLoginActivity.class).setup().get();
		((DialogFragment) promote.getSupportFragmentManager().findFragmentByTag("4921")).getDialog()
				.findViewById(R.id.btn_login).performClick();
		WebLoginTest.logIn(Robolectric.buildActivity(ShareActivity.class, Shadows.shadowOf(promote).getNextStartedActivity())
				.setup().get(), "snapper", "snapper-pass");
		controller.pause().stop().restart().start().resume();
		Bitmap firstStyle = StyleSnapTest.shown(preview);
		StyleSnapTest.choose(selector, EffectCategory.FILTERS, 2);
		StyleSnapTest.waitForNewPreview(preview, firstStyle);

		assertEquals(ShareActivity.class.getName(), saveAndFollow(personalize));
		Snap restyled = SnapsManager.getInstance().getSnapsBO().getById(state.getSnapId());
		assertEquals(snap.id, restyled.id);
		assertEquals(state.getCurrentMediaStoreUri(), restyled.processedQueueItem.getMediaUri());
		assertFalse(state.getCurrentMediaStoreUri().equals(snap.processedQueueItem.getMediaUri()));
	}

	/** Taps the forward button and returns the screen the app starts next. */
	static String saveAndFollow(Activity personalize) throws InterruptedException {
		personalize.findViewById(R.id.b_forward).performClick();
		AppHost.waitFor(() -> Shadows.shadowOf(personalize).peekNextStartedActivity() != null);
		return Shadows.shadowOf(personalize).getNextStartedActivity().getComponent().getClassName();
	}

	private static BitmapFactory.Options bounds(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		return options;
	}

	/** The file the media store holds under the Uri. */
	private static String mediaStorePath(Uri uri) {
		try (Cursor c = SnapbucketApp.getInstance().getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		}
	}
}
