package com.bellazo.android.commons.utils;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import com.bellazo.android.commons.location.GeoData;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a photo's EXIF data from any Uri the content resolver can open (content: or file:).
 */
public class ExifUtils {

    private static final Logger logger = LoggerFactory.getLogger(ExifUtils.class);

    /**
     * Returns the clockwise rotation, in degrees (0, 90, 180 or 270), that turns the photo upright
     * according to its EXIF orientation. A photo without EXIF data, or one that can't be read,
     * gives 0.
     */
    public static int getUprightRotation(Context context, Uri uri) {
        ExifInterface exif = read(context, uri);
        if (exif == null) {
            return 0;
        }
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
            return 180;
        case ExifInterface.ORIENTATION_ROTATE_270:
            return 270;
        default:
            return 0;
        }
    }

    /**
     * Returns the photo's GPS position, with the altitude and GPS time where the EXIF data holds
     * them, or null when it has no latitude and longitude.
     */
    public static GeoData getGeoData(Context context, Uri uri) {
        ExifInterface exif = read(context, uri);
        float[] latLong = new float[2];
        if (exif == null || !exif.getLatLong(latLong)) {
            return null;
        }
        Double altitude = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) == null
                ? null : Double.valueOf(exif.getAltitude(0));
        return new GeoData(getGpsTime(exif), altitude, Double.valueOf(latLong[1]), Double.valueOf(latLong[0]), null);
    }

    /**
     * GPS date and time are stored apart, in UTC.
     */
    private static Long getGpsTime(ExifInterface exif) {
        String date = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
        String time = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
        if (date == null || time == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return Long.valueOf(format.parse(date + " " + time).getTime());
        } catch (ParseException e) {
            logger.warn("Unreadable EXIF GPS time: " + date + " " + time);
            return null;
        }
    }

    private static ExifInterface read(Context context, Uri uri) {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            return new ExifInterface(is);
        } catch (IOException e) {
            logger.error("Failed to read EXIF data: " + uri, e);
            return null;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }
}
