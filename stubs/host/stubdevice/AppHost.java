/*
 * The app's start on its host: Robolectric plays Android. It starts the stand-in API server, lets
 * Robolectric create SnapbucketApp from the manifest, starts the launcher activity the package
 * manager resolves, and saves what it shows as target/launcher.png. Run it with the README's start
 * command (surefire runs it only when named).
 */
package stubdevice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	/**
	 * Starts the launcher activity as Android would from the home screen.
	 */
	public static ActivityController<? extends Activity> launch() throws Exception {
		ApiServer.start();
		// The device's shared storage is mounted, as on a phone with its card in.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandInMediaStore.install();
		// Android creates the app's content providers as its process starts; Robolectric only
		// when first asked for one.
		for (ProviderInfo provider : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
				RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
			RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(provider.authority).close();
		}
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/**
	 * Plays the window manager's part for a SurfaceView: its surface is created, at the size laid
	 * out.
	 */
	public static void createSurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
	}

	/**
	 * Runs the main looper and lets background tasks work until the condition holds (at most 60 s).
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void start() throws Exception {
		Activity launcher = launch().get();
		System.out.println("Started " + launcher.getClass().getName() + ", screen saved as "
				+ screenshot(launcher, "launcher.png"));
	}
}
