/*
 * Stand-in for the device camera under Robolectric (the host's camera hands back empty pictures).
 * A shadow of android.hardware.Camera, registered in src/test/resources/robolectric.properties:
 * auto focus succeeds at once, and takePicture hands the JPEG callback a real JPEG frame made at
 * the picture size the app asked for (left half red, right half blue). OPENED is the camera last
 * opened, so a test can see its preview run as the user sees it on screen.
 */
package stubdevice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {
	public static volatile Camera OPENED;

	@RealObject
	private Camera camera;

	@Implementation
	protected static Camera open() {
		OPENED = ShadowCamera.open();
		return OPENED;
	}

	@Implementation
	protected void autoFocus(final Camera.AutoFocusCallback callback) {
		post(new Runnable() {
			public void run() {
				callback.onAutoFocus(true, camera);
			}
		});
	}

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
		final byte[] frame = makeFrame(getParameters().getPictureSize());
		post(new Runnable() {
			public void run() {
				if (shutter != null) {
					shutter.onShutter();
				}
				if (jpeg != null) {
					jpeg.onPictureTaken(frame, camera);
				}
			}
		});
	}

	private static byte[] makeFrame(Camera.Size size) {
		Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		canvas.drawRect(0, 0, size.width / 2, size.height, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(size.width / 2, 0, size.width, size.height, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		bitmap.recycle();
		return out.toByteArray();
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
