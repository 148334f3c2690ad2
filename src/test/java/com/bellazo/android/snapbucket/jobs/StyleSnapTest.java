package com.bellazo.android.snapbucket.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.SnapbucketState;
import com.bellazo.android.snapbucket.activity.PersonalizeActivity;
import com.bellazo.android.snapbucket.core.preview.PreviewCache;
import com.bellazo.android.snapbucket.service.ImageProcessingService;
import com.bellazo.android.snapbucket.supplier.EffectCategory;
import com.bellazo.android.snapbucket.supplier.EffectRecord;
import com.bellazo.android.snapbucket.supplier.MasterEffectSupplier;
import com.bellazo.android.snapbucket.supplier.SetId;
import com.bellazo.android.snapbucket.widget.EffectGallery;
import com.bellazo.android.snapbucket.widget.EffectSelector;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubdevice.AppHost;
import stubdevice.StandInCamera;

/**
 * Style a photo on the personalize screen: one effect from each category, a set, then "none";
 * locked sets are not offered; an effect given up half-way shows nothing of it.
 */
@RunWith(RobolectricTestRunner.class)
public class StyleSnapTest {

	@Test
	public void styleThePhotoFromEachCategoryThenNone() throws Exception {
		PersonalizeActivity personalize = openPersonalize();
		SnapbucketState state = SnapbucketApp.getInstance().getAppState();
		ImageView preview = personalize.findViewById(R.id.iv_img_preview);
		EffectSelector selector = personalize.findViewById(R.id.es_effects);
		Bitmap photo = shown(preview);
		Bitmap original = photo.copy(photo.getConfig(), false);

		// One of each category adds up to a combination of four, each step restyling the preview
		// through the image service, the result kept in the preview cache. (The screen recycles
		// a preview it replaces, so copies are compared.)
		Bitmap before = photo;
		Bitmap beforeCopy = original;
		EffectCategory[] categories = { EffectCategory.FILTERS, EffectCategory.EFFECTS, EffectCategory.VIGNETTES, EffectCategory.FRAMES };
		for (int i = 0; i < categories.length; i++) {
			choose(selector, categories[i], 1);
			before = waitForNewPreview(preview, before);
			assertFalse(categories[i].name(), before.sameAs(beforeCopy));
			beforeCopy = before.copy(before.getConfig(), false);
			SetId set = state.getCurrentPreviewSet();
			assertEquals(i + 1, set.getSetComponents().size());
			assertTrue(PreviewCache.getInstance().get(personalize, set, (id, bitmap) -> { }));
		}

		// The sets offered leave out those whose reward is not earned.
		choose(selector, EffectCategory.SETS, 1);
		Bitmap styledBySet = waitForNewPreview(preview, before);
		assertFalse(styledBySet.sameAs(original));
		assertFalse(styledBySet.sameAs(beforeCopy));
		EffectRecord sky = MasterEffectSupplier.INSTANCE.findSetByName("Sky");
		assertTrue(sky.isRewardLocked());
		for (int p = 0; p < count(selector); p++) {
			assertFalse(selector.getItem(p).isRewardLocked());
			assertEquals(EffectCategory.SETS, selector.getItem(p).getId().getEffectCategory());
		}
		// "none" and 18 sets, 6 of them rewards nobody has earned on a new install.
		assertEquals(13, count(selector));

		// "none" brings the photo back.
		choose(selector, EffectCategory.SETS, 0);
		Bitmap restored = waitForNewPreview(preview, styledBySet);
		assertSame(state.getOriginalPreviewImage(), restored);
		assertTrue(restored.sameAs(original));

		// An effect given up while it is made (Back on its progress) shows nothing of it, and the
		// cache keeps nothing for it.
		choose(selector, EffectCategory.FILTERS, 2);
		SetId givenUp = state.getCurrentPreviewSet();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		progress.cancel();
		AtomicBoolean workDone = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> workDone.set(true));
		AppHost.waitFor(() -> workDone.get());
		assertSame(state.getOriginalPreviewImage(), shown(preview));
		assertTrue(MasterEffectSupplier.INSTANCE.isNonEffect(state.getCurrentPreviewSet()));
		assertFalse(PreviewCache.getInstance().get(personalize, givenUp, (id, bitmap) -> { }));
	}

	private static int count(EffectSelector selector) {
		return ((EffectGallery) selector.findViewById(R.id.effect_gallery)).getAdapter().getCount();
	}

	private static Bitmap shown(ImageView preview) {
		return ((BitmapDrawable) preview.getDrawable()).getBitmap();
	}

	static Bitmap waitForNewPreview(ImageView preview, Bitmap before) throws InterruptedException {
		AppHost.waitFor(() -> preview.getDrawable() instanceof BitmapDrawable && shown(preview) != before);
		return shown(preview);
	}

	/**
	 * Launches the app, takes a photo and opens the personalize screen the capture screen starts;
	 * returns it once it shows the photo.
	 */
	static PersonalizeActivity openPersonalize() throws Exception {
		Activity capture = AppHost.launch().get();
		// The image processing service, bound as the system binds it.
		SnapbucketApp app = SnapbucketApp.getInstance();
		ImageProcessingService service = Robolectric.buildService(ImageProcessingService.class).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ImageProcessingService.class),
				service.onBind(ImageProcessingService.createIntent(app)));
		AppHost.createSurface((SurfaceView) capture.findViewById(R.id.sv_camera));
		AppHost.waitFor(() -> StandInCamera.OPENED != null && Shadows.shadowOf(StandInCamera.OPENED).isPreviewing());
		capture.findViewById(R.id.b_capture).performClick();
		AppHost.waitFor(() -> Shadows.shadowOf(capture).peekNextStartedActivity() != null);
		Intent next = Shadows.shadowOf(capture).getNextStartedActivity();
		assertEquals(PersonalizeActivity.class.getName(), next.getComponent().getClassName());
		PersonalizeActivity personalize = Robolectric.buildActivity(PersonalizeActivity.class, next).setup().get();
		ImageView preview = personalize.findViewById(R.id.iv_img_preview);
		AppHost.waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);
		return personalize;
	}

	/** Taps the category's button, then the effect at the position in its gallery, as a finger would. */
	static void choose(EffectSelector selector, EffectCategory category, int position) {
		selector.getButton(category).performClick();
		ShadowLooper.idleMainLooper();
		EffectGallery gallery = selector.findViewById(R.id.effect_gallery);
		View item = null;
		for (int i = 0; i < gallery.getChildCount(); i++) {
			if (gallery.getPositionForView(gallery.getChildAt(i)) == position) {
				item = gallery.getChildAt(i);
			}
		}
		assertNotNull(category + " " + position + " not on screen", item);
		float x = item.getLeft() + item.getWidth() / 2f;
		float y = item.getTop() + item.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}
}
