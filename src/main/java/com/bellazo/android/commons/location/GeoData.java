/*
 * Holds one location fix (accuracy, altitude, GPS time, latitude, longitude) as nullable boxed
 * values and moves it through Android Parcels. writeToParcel writes the five fields in a fixed
 * order and puts each type's MIN_VALUE in place of null. The Parcel constructor reads them back in
 * the same order and turns that sentinel back into null. CREATOR routes parcels to that
 * constructor, and fromLocation builds an instance from an android Location.
 */
package com.bellazo.android.commons.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class to record a snapshot of a point in time geo location
 *
 */
public class GeoData implements Parcelable {
    /**
     * Android uses this to rebuild instances and arrays from a Parcel, so it must stay in sync
     * with the Parcel constructor.
     */
    public static Parcelable.Creator<GeoData> CREATOR = new Parcelable.Creator<GeoData>() {
        @Override
        public GeoData createFromParcel(final Parcel source) {
            return new GeoData(source);
        }

        @Override
        public GeoData[] newArray(final int size) {
            return new GeoData[size];
        }
    };

    // the accuracy of our latlong position, in meters
    private Float accuracy;

    // altitude, in meters
    private Double altitude;

    // gps time
    private Long gpsTime;

    // latitude and longitude
    private Double latitude;
    private Double longitude;

    /**
     * The parameter order puts longitude before latitude, which is the reverse of how the fields
     * are declared.
     */
    public GeoData(final Long gpsTime, final Double altitude,
            final Double longitude, final Double latitude, final Float accuracy) {
        this.gpsTime = gpsTime;
        this.altitude = altitude;
        this.longitude = longitude;
        this.latitude = latitude;
        this.accuracy = accuracy;
    }

    /**
     * Reads must follow writeToParcel's order exactly. A real value equal to the sentinel comes
     * back as null. Double.MIN_VALUE is the smallest positive double, not the most negative one.
     */
    protected GeoData(final Parcel in) {
        final float _accuracy = in.readFloat();
        this.accuracy =
                _accuracy == Float.MIN_VALUE ? null : new Float(_accuracy);
        final double _altitude = in.readDouble();
        this.altitude = _altitude == Double.MIN_VALUE ? null : new Double(
                _altitude);
        final long _gpsTime = in.readLong();
        this.gpsTime = _gpsTime == Long.MIN_VALUE ? null : new Long(_gpsTime);
        double _latitude = in.readDouble();
        this.latitude = _latitude == Double.MIN_VALUE ? null : new Double(
                _latitude);
        final double _longitude = in.readDouble();
        this.longitude = _longitude == Double.MIN_VALUE ? null : new Double(
                _longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Long getGpsTime() {
        return gpsTime;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public Double getAltitude() {
        return altitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Write order is accuracy, altitude, gpsTime, latitude, longitude, with the MIN_VALUE
        // sentinel standing for null.
        dest.writeFloat(accuracy == null ? Float.MIN_VALUE : accuracy
                .floatValue());
        dest.writeDouble(altitude == null ? Double.MIN_VALUE : altitude
                .doubleValue());
        dest.writeLong(gpsTime == null ? Long.MIN_VALUE : gpsTime.longValue());
        dest.writeDouble(latitude == null ? Double.MIN_VALUE : latitude
                .doubleValue());
        dest.writeDouble(longitude == null ? Double.MIN_VALUE : longitude
                .doubleValue());
    }

    /**
     * A null location gives null. Otherwise every Location getter returns a primitive that is
     * autoboxed, so all five fields are non-null.
     */
    public static GeoData fromLocation(final Location location) {
        return location == null ? null : new GeoData(location.getTime(),
                location.getAltitude(), location.getLongitude(),
                location.getLatitude(), location.getAccuracy());
    }
}
