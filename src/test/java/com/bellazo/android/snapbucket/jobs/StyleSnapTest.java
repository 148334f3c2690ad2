package com.bellazo.android.snapbucket.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.activity.PersonalizeActivity;
import com.bellazo.android.snapbucket.service.ImageProcessingService;
import com.bellazo.android.snapbucket.supplier.EffectCategory;
import com.bellazo.android.snapbucket.widget.EffectGallery;
import com.bellazo.android.snapbucket.widget.EffectSelector;
import android.os.SystemClock;
import android.view.MotionEvent;
import org.robolectric.shadows.ShadowLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubdevice.AppHost;
import stubdevice.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class StyleSnapTest {

	@Test
	public void styleAPhoto() throws Exception {
		PersonalizeActivity personalize = openPersonalize();
		final ImageView preview = personalize.findViewById(R.id.iv_img_preview);
		AppHost.waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		System.out.println("PREVIEW " + shown.getWidth() + "x" + shown.getHeight());
		EffectSelector selector = personalize.findViewById(R.id.es_effects);
		for (EffectCategory category : new EffectCategory[] {EffectCategory.FILTERS, EffectCategory.EFFECTS, EffectCategory.VIGNETTES, EffectCategory.FRAMES}) {
			choose(selector, category, 1);
			final Bitmap before = shown;
			AppHost.waitFor(() -> preview.getDrawable() != null && ((BitmapDrawable) preview.getDrawable()).getBitmap() != before);
			shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
			System.out.println("SET " + SnapbucketApp.getInstance().getAppState().getCurrentPreviewSet() + " " + shown.getWidth());
		}
	}

	/** Taps the category's button, then the effect at the position in the gallery, as a finger would. */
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
		System.out.println("gallery " + gallery.getWidth() + "x" + gallery.getHeight() + " sel " + gallery.getSelectedItemPosition() + " child0 " + (gallery.getChildCount() > 0 ? gallery.getChildAt(0).getWidth() + " at " + gallery.getChildAt(0).getLeft() : ""));
		System.out.println("children " + gallery.getChildCount() + " count " + gallery.getAdapter().getCount() + " item " + item);
		float x = item.getLeft() + item.getWidth() / 2f;
		float y = item.getTop() + item.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	static PersonalizeActivity openPersonalize() throws Exception {
		final Activity capture = AppHost.launch().get();
		SnapbucketApp app = SnapbucketApp.getInstance();
		ImageProcessingService service = Robolectric.buildService(ImageProcessingService.class).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ImageProcessingService.class),
				service.onBind(ImageProcessingService.createIntent(app)));
		AppHost.createSurface((SurfaceView) capture.findViewById(R.id.sv_camera));
		final View shutter = capture.findViewById(R.id.b_capture);
		AppHost.waitFor(() -> StandInCamera.OPENED != null && Shadows.shadowOf(StandInCamera.OPENED).isPreviewing());
		shutter.performClick();
		AppHost.waitFor(() -> Shadows.shadowOf(capture).peekNextStartedActivity() != null);
		Intent next = Shadows.shadowOf(capture).getNextStartedActivity();
		assertEquals(PersonalizeActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(PersonalizeActivity.class, next).setup().get();
	}
}
