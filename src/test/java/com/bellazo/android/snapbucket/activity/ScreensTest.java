/*
 * Opens each activity the app declares through the intent its own code builds, checks that one
 * view the screen's code looks up is present, and then compares the class names opened with the
 * activities the package manager lists. An insertion-ordered map pairs each Starter, which turns
 * the capture screen into an intent, with the view id expected on the resulting screen. Most
 * starters run the app's own start helper and read the queued intent back from the capture
 * activity's shadow. Order matters: the Share entry reuses the Personalize activity built one step
 * earlier, so Personalize must stay ahead of it.
 */
package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.widget.ImageView;

import com.bellazo.android.commons.activity.register.RegisterActivity;
import com.bellazo.android.commons.activity.share.ConfigureShareActivity;
import com.bellazo.android.commons.location.GeoData;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferences;
import com.bellazo.android.snapbucket.service.ImageProcessingService;
import com.bellazo.api.service.model.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubdevice.AppHost;

/**
 * Every activity in the manifest opens from the intent the app builds for it (with the extras it
 * reads) and shows its layout: a view its code looks up is there.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Produces one screen's intent from the activity that launches it; it may throw because some
	 * entries click through another screen and wait first.
	 */
	interface Starter {
		Intent start(Activity from) throws Exception;
	}

	@Test
	public void everyActivityShowsItsLayout() throws Exception {
		// This capture activity is the launching activity for every Starter, so each started
		// intent is queued on its shadow.
		final Activity capture = AppHost.launch().get();
		final SnapbucketApp app = SnapbucketApp.getInstance();
		ImageProcessingService service = Robolectric.buildService(ImageProcessingService.class).create().get();
		// Registers a created ImageProcessingService's binder for that component, so a bindService
		// call from the app gets this binder back from Robolectric.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ImageProcessingService.class),
				service.onBind(ImageProcessingService.createIntent(app)));
		// A photo in the gallery, and the debug effect screen's test image where it looks for it.
		File file = writeJpeg("DCIM/photo.jpg");
		writeJpeg("download/Denver_union_station-small.jpeg");
		ContentValues values = new ContentValues();
		values.put(Images.Media.DATA, file.getPath());
		// The content Uri MediaStore returns for the written file is what PersonalizeActivity is
		// started with below.
		final Uri photo = app.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);

		// Keyed by class name: the Share starter reads Personalize from here, and the keys are
		// compared with the declared activities at the end; a class opened twice keeps only the
		// last activity.
		final Map<String, Activity> built = new HashMap<String, Activity>();
		// Insertion order is kept so entries run as written; each lambda is its own key, so Help
		// and About can expect the same view id without colliding.
		Map<Starter, Integer> screens = new LinkedHashMap<Starter, Integer>();
		screens.put(a -> started(a, () -> CaptureActivity.startActivity(a, true)), R.id.sv_camera);
		final GeoData where = new GeoData(null, null, -104.99, 39.75, null);
		screens.put(a -> started(a, () -> PersonalizeActivity.startActivity(a, photo, where)), R.id.iv_img_preview);
		screens.put(a -> {
			// Saving the photo in Personalize makes the snap Share opens.
			final Activity personalize = built.get(PersonalizeActivity.class.getName());
			// The preview must show an image before forward is pressed.
			AppHost.waitFor(() -> ((ImageView) personalize.findViewById(R.id.iv_img_preview)).getDrawable() != null);
			personalize.findViewById(R.id.b_forward).performClick();
			// A positive snap id marks the saved snap, and ShareActivity is then started with that
			// id.
			AppHost.waitFor(() -> app.getAppState().getSnapId() > 0);
			return started(a, () -> ShareActivity.startActivity(a, app.getAppState().getSnapId()));
		}, R.id.share_services);
		screens.put(a -> started(a, () -> PromoteLoginActivity.startActivity(a)), R.id.iv_preview);
		screens.put(a -> started(a, () -> LoginActivity.startActivity(a)), R.id.wv_login);
		screens.put(a -> started(a, () -> CommunityActivity.startActivity(a, true)), R.id.b_community);
		screens.put(a -> started(a, () -> UserProfileActivity.startActivity(a, "test", "snapper")), R.id.btn_follow);
		screens.put(a -> started(a, () -> MyProfileActivity.startActivity(a, "test", true)), R.id.rl_profile_details);
		screens.put(a -> started(a, () -> MediaDetailActivity.startActivity(a, "test", "http://i1.bellazo.com/albums/ab1/snapper/a.jpg",
				"http://s1.bellazo.com/albums/ab1/snapper/?action=view&current=a.jpg", "snapper", "snapper")), R.id.lv_comments);
		// ComposeMessageActivity's intent comes straight from makeIntent, with no shadow lookup;
		// the Media carries only a URL.
		screens.put(a -> {
			Media media = new Media();
			media.setUrl("http://i1.bellazo.com/albums/ab1/snapper/a.jpg");
			return ComposeMessageActivity.makeIntent(a, "test", "comment", ComposeMessageActivity.Mode.Comment, media);
		}, R.id.et_message);
		screens.put(a -> started(a, () -> FriendPickerActivity.startActivityForResult(a, "test", 20)), R.id.f_friend_picker);
		screens.put(a -> started(a, () -> FindAndFollowActivity.startActivityForResult(a, "test")), R.id.wv_main);
		screens.put(a -> started(a, () -> FeedbackActivity.startActivity(a, "test")), R.id.et_feedback);
		screens.put(a -> started(a, () -> AchievementsActivity.startActivity(a)), R.id.f_achievements);
		screens.put(a -> started(a, () -> HelpActivity.startActivity(a)), R.id.misc_web_view_web_view);
		screens.put(a -> started(a, () -> AboutActivity.startActivity(a)), R.id.misc_web_view_web_view);
		// Screens with no start helper here get explicit intents naming their class.
		screens.put(a -> new Intent(a, SnapbucketPreferences.class), android.R.id.list);
		screens.put(a -> RegisterActivity.createIntent(a), R.id.register_email_edit);
		screens.put(a -> ConfigureShareActivity.makeIntent(a, "facebook", true), R.id.share_configure_web_view);
		screens.put(a -> new Intent(a, ContentStoreListActivity.class), R.id.listView);
		screens.put(a -> new Intent(a, TestEffectActivity.class), R.id.iv_effect_preview);
		screens.put(a -> new Intent(a, TestImageProcServiceActivity.class), R.id.b_test_malloc);

		TreeSet<String> declared = new TreeSet<String>();
		// TreeSet makes the final comparison independent of the order the manifest lists
		// activities in.
		for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			declared.add(info.name);
		}
		for (Map.Entry<Starter, Integer> screen : screens.entrySet()) {
			// If a starter queued no activity, the intent is null and getComponent fails here.
			Intent intent = screen.getKey().start(capture);
			String name = intent.getComponent().getClassName();
			// Built from the class the intent names and taken through setup, so the intent's
			// extras reach the activity's creation.
			Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
			// The condition is already true, so this call counts only for what AppHost.waitFor
			// does besides checking it.
			AppHost.waitFor(() -> true);
			// The class name is the failure message, telling which screen lacked its view.
			assertNotNull(name, activity.findViewById(screen.getValue()));
			built.put(name, activity);
		}
		// Fails both when a declared activity has no entry above and when an entry opens a class
		// not declared.
		assertEquals(declared, new TreeSet<String>(built.keySet()));
	}

	/**
	 * Writes a 40 by 30 bitmap as JPEG at quality 90 under external storage, creating missing
	 * parent folders, and returns the file so the caller can register it.
	 */
	private static File writeJpeg(String path) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** The intent the app started from the screen. */
	private static Intent started(Activity from, Runnable start) {
		// Runs the start helper, which starts from the given activity, then takes the intent it
		// queued; the result is null if nothing was started.
		start.run();
		return Shadows.shadowOf(from).getNextStartedActivity();
	}
}
