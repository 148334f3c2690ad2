package com.bellazo.android.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import com.bellazo.android.commons.location.GeoData;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExifUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private Uri jpeg(String name, String orientation, String lat, String latRef, String lon, String lonRef)
			throws Exception {
		File file = new File(context.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
		if (lat != null) {
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latRef);
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lon);
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lonRef);
		}
		exif.saveAttributes();
		return Uri.fromFile(file);
	}

	@Test
	public void uprightRotationFollowsTheExifOrientation() throws Exception {
		assertEquals(90, ExifUtils.getUprightRotation(context,
				jpeg("r90.jpg", String.valueOf(ExifInterface.ORIENTATION_ROTATE_90), null, null, null, null)));
		assertEquals(270, ExifUtils.getUprightRotation(context,
				jpeg("r270.jpg", String.valueOf(ExifInterface.ORIENTATION_ROTATE_270), null, null, null, null)));
		assertEquals(0, ExifUtils.getUprightRotation(context,
				jpeg("r0.jpg", String.valueOf(ExifInterface.ORIENTATION_NORMAL), null, null, null, null)));
	}

	@Test
	public void geoDataCarriesTheSignedPosition() throws Exception {
		GeoData geo = ExifUtils.getGeoData(context,
				jpeg("geo.jpg", "1", "39/1,44/1,0/1", "N", "104/1,59/1,24/1", "W"));
		assertEquals(39.7333, geo.getLatitude(), 0.001);
		assertEquals(-104.99, geo.getLongitude(), 0.001);
		assertNull(ExifUtils.getGeoData(context, jpeg("nogeo.jpg", "1", null, null, null, null)));
	}
}
