/*
 * Holds one upload queue entry in plain mutable fields behind the QueueItem accessors, and
 * converts it to and from an Android Parcel. writeToParcel writes the fields in a fixed order, and
 * the private Parcel constructor, reached through CREATOR, reads them back in that same order, so
 * any field added or moved must change in both places together. Nullable numbers travel as their
 * type's MIN_VALUE, and the status travels as a string, because Parcel primitives cannot hold
 * null.
 */
package com.bellazo.android.commons.upload.queue;

import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bellazo.android.commons.upload.UploadStatus;

public class QueueItemImpl implements QueueItem {
	/**
	 * Starts at -1 until setQueueId assigns an id; this value is parceled like any other.
	 */
	protected long queueId = -1;
	protected String username;
	protected String filename;
	protected int fileSize;
	protected Uri mediaUri;
	protected String pbUrl;
	protected String album;
	protected Long gpsTime;
	protected String title;
	protected String description;
	protected Location location;
	protected Float accuracy;
	protected Double altitude;
	protected Double longitude;
	protected Double latitude;
	protected UploadStatus uploadStatus;
	protected int bytesSent;
	protected String uploadId;

	public QueueItemImpl() {
	}

	public void setQueueId(long queueId) {
		this.queueId = queueId;
	}

	public long getQueueId() {
		return this.queueId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return this.username;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return this.filename;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public int getFileSize() {
		return this.fileSize;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public void setMediaUri(Uri mediaUri) {
		this.mediaUri = mediaUri;
	}

	public Uri getMediaUri() {
		return this.mediaUri;
	}

	public void setPbUrl(String pbUrl) {
		this.pbUrl = pbUrl;
	}

	public String getPbUrl() {
		return this.pbUrl;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getAlbum() {
		return this.album;
	}

	public void setGpsTime(Long gpsTime) {
		this.gpsTime = gpsTime;
	}

	public Long getGpsTime() {
		return this.gpsTime;
	}

	public void setAccuracy(Float accuracy) {
		this.accuracy = accuracy;
	}

	public Float getAccuracy() {
		return this.accuracy;
	}

	public void setAltitude(Double altitude) {
		this.altitude = altitude;
	}

	public Double getAltitude() {
		return this.altitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLongitude() {
		return this.longitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLatitude() {
		return this.latitude;
	}

	public void setUploadStatus(UploadStatus uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public UploadStatus getUploadStatus() {
		return this.uploadStatus;
	}

	public void setBytesSent(int bytesSent) {
		this.bytesSent = bytesSent;
	}

	public int getBytesSent() {
		return this.bytesSent;
	}

	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

	public String getUploadId() {
		return this.uploadId;
	}

	/**
	 * Returns 0 because no file descriptors are written into the Parcel.
	 */
	public int describeContents() {
		return 0;
	}

	// MIN_VALUE is written as a marker for a missing (null) value
	public void writeToParcel(Parcel dest, int flags) {
		// Every write here has a matching read in the Parcel constructor, in the same position and
		// with the same type; reordering one side alone would shift every later field.
		dest.writeLong(this.queueId);
		dest.writeString(this.username);
		dest.writeString(this.filename);
		dest.writeInt(this.fileSize);
		dest.writeParcelable(this.mediaUri, 0);
		dest.writeString(this.pbUrl);
		dest.writeString(this.album);
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeParcelable(this.location, 0);
		// A null becomes the type's MIN_VALUE and is turned back into null on read, so a real
		// value exactly equal to that marker also reads back as null. Float.MIN_VALUE and
		// Double.MIN_VALUE are the smallest positive values, not the most negative ones.
		dest.writeLong(gpsTime != null ? gpsTime : Long.MIN_VALUE);
		dest.writeFloat(this.accuracy != null ? this.accuracy : Float.MIN_VALUE);
		dest.writeDouble(this.altitude != null ? this.altitude
				: Double.MIN_VALUE);
		dest.writeDouble(this.longitude != null ? this.longitude
				: Double.MIN_VALUE);
		dest.writeDouble(this.latitude != null ? this.latitude
				: Double.MIN_VALUE);
		// The status is written by its string form and rebuilt with UploadStatus.valueOf, so the
		// string written must be one valueOf accepts; a null status is written as a null string.
		dest.writeString(this.uploadStatus != null ? this.uploadStatus.toString() : null);
		dest.writeString(uploadId);
		dest.writeInt(this.bytesSent);
	}

	/**
	 * Android looks up this field by the name CREATOR to rebuild instances, and newArray backs
	 * typed arrays of parceled items.
	 */
	public static Parcelable.Creator<QueueItemImpl> CREATOR = new Parcelable.Creator<QueueItemImpl>() {
		public QueueItemImpl createFromParcel(Parcel source) {
			return new QueueItemImpl(source);
		}

		public QueueItemImpl[] newArray(int size) {
			return new QueueItemImpl[size];
		}
	};

	private QueueItemImpl(Parcel source) {
		// This loader is passed to readParcelable for the Uri and the Location.
		ClassLoader classLoader = getClass().getClassLoader();
	
		this.queueId = source.readLong();
		this.username = source.readString();
		this.filename = source.readString();
		this.fileSize = source.readInt();
		this.mediaUri = source.readParcelable(classLoader);
		this.pbUrl = source.readString();
		this.album = source.readString();
		this.title = source.readString();
		this.description = source.readString();
		this.location = source.readParcelable(classLoader);
	
		// Each nullable number is read as a primitive and kept only when it differs from the
		// marker; otherwise the field stays null.
		long gpsTimeLong = source.readLong();
		if (gpsTimeLong != Long.MIN_VALUE) {
			this.gpsTime = gpsTimeLong;
		}
	
		float accuracyFloat = source.readFloat();
		if (accuracyFloat != Float.MIN_VALUE) {
			this.accuracy = accuracyFloat;
		}
	
		double altitudeDouble = source.readDouble();
		if (altitudeDouble != Double.MIN_VALUE) {
			this.altitude = altitudeDouble;
		}
	
		double longitudeDouble = source.readDouble();
		if (longitudeDouble != Double.MIN_VALUE) {
			this.longitude = longitudeDouble;
		}
	
		double latitudeDouble = source.readDouble();
		if (latitudeDouble != Double.MIN_VALUE) {
			this.latitude = latitudeDouble;
		}
	
		String uploadStatusStr = source.readString();
		// A null string leaves the status null, which avoids calling valueOf on null.
		if (uploadStatusStr != null) {
			this.uploadStatus = UploadStatus.valueOf(uploadStatusStr);
		}
		this.uploadId = source.readString();
	
		// bytesSent is written last, so it is read last.
		this.bytesSent = source.readInt();
	}

}
