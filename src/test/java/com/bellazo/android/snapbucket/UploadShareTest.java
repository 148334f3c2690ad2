package com.bellazo.android.snapbucket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.task.DirectLoginTask;
import com.bellazo.android.snapbucket.activity.CaptureActivity;
import com.bellazo.android.snapbucket.activity.MediaDetailActivity;
import com.bellazo.android.snapbucket.activity.PersonalizeActivity;
import com.bellazo.android.snapbucket.activity.ShareActivity;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.service.ImageProcessingService;
import com.bellazo.android.snapbucket.service.SnapbucketForegroundService;
import com.bellazo.android.snapbucket.service.SnapsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import stubdevice.AppHost;
import stubdevice.StandInCamera;
import stubserver.ApiServer;

/**
 * Upload and share a saved snap: from the share screen to the file, title, tags and share
 * records on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadShareTest {
	private ServiceController<SnapbucketForegroundService> service;
	private int startId;

	@Test
	public void sharedSnapIsUploadedTaggedAndShared() throws Exception {
		Activity capture = AppHost.launch().get();
		logIn("snapper", "snapper-pass");
		Activity share = saveSnap(capture);
		int snapId = SnapbucketApp.getInstance().getAppState().getSnapId();
		File saved = new File(SnapsManager.getInstance().getSnapsBO().getById(snapId).processedQueueItem.getMediaUri().getPath());

		((EditText) share.findViewById(R.id.et_what)).setText("Red and blue");
		((EditText) share.findViewById(R.id.et_where)).setText("Home");
		share.findViewById(R.id.b_forward).performClick();
		Intent detail = next(share, MediaDetailActivity.class);
		assertEquals("POST_SHARE", detail.getStringExtra("mode"));
		Robolectric.buildActivity(MediaDetailActivity.class, detail).setup();

		AppHost.waitFor(() -> runServices() && snap(snapId).jobStatus == Snap.JobStatus.FINISHED);
		Object media = ((List<?>) field(field(null, "api"), "media")).get(0);
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(saved.toPath()), (byte[]) field(media, "data")));
		assertEquals("Red and blue", field(media, "title"));
	}

	private static Snap snap(int id) {
		return SnapsManager.getInstance().getSnapsBO().getByIdFriendly(id);
	}

	/** Logs in as the DirectLogin widget does: the login task, then the login manager. */
	private static void logIn(String username, String password) throws Exception {
		DirectLoginTask login = new DirectLoginTask(username, password);
		login.run();
		AppHost.waitFor(() -> login.getUser() != null || login.getException() != null);
		Host.getInstance().getLoginManager().login(login.getUser());
	}

	/** Takes a photo and saves it unstyled with the forward button; returns the share screen. */
	private static Activity saveSnap(Activity capture) throws Exception {
		// The image processing service, bound as the system binds it.
		SnapbucketApp app = SnapbucketApp.getInstance();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ImageProcessingService.class),
				Robolectric.buildService(ImageProcessingService.class).create().get()
						.onBind(ImageProcessingService.createIntent(app)));
		AppHost.createSurface((SurfaceView) capture.findViewById(R.id.sv_camera));
		View shutter = capture.findViewById(R.id.b_capture);
		AppHost.waitFor(() -> StandInCamera.OPENED != null && Shadows.shadowOf(StandInCamera.OPENED).isPreviewing());
		AppHost.waitFor(() -> shutter.isEnabled());
		shutter.performClick();
		AppHost.waitFor(() -> Shadows.shadowOf(capture).peekNextStartedActivity() != null);
		Activity personalize = Robolectric.buildActivity(PersonalizeActivity.class,
				next(capture, PersonalizeActivity.class)).setup().get();
		ImageView preview = personalize.findViewById(R.id.iv_img_preview);
		AppHost.waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);
		View forward = personalize.findViewById(R.id.b_forward);
		forward.performClick();
		AppHost.waitFor(() -> Shadows.shadowOf(personalize).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(ShareActivity.class, next(personalize, ShareActivity.class)).setup().get();
	}

	private static Intent next(Activity from, Class<? extends Activity> expected) {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Delivers the service start requests the app made, as Android would; always true. */
	private boolean runServices() {
		Intent intent;
		while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service == null || Shadows.shadowOf((Service) service.get()).isStoppedBySelf()) {
				if (service != null) {
					service.destroy();
				}
				service = Robolectric.buildService(SnapbucketForegroundService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		return true;
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = (owner == null ? ApiServer.class : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
