/*
 * Describes one upload queue entry as a Parcelable bean of getter and setter pairs: queue id,
 * owner, file details, text fields, location readings, and upload status and progress.
 */
package com.bellazo.android.commons.upload.queue;

import android.net.Uri;
import android.os.Parcelable;

import com.bellazo.android.commons.upload.UploadStatus;

public interface QueueItem extends Parcelable {
	void setQueueId(long queueId);

	long getQueueId();

	void setUsername(String username);

	String getUsername();

	void setFilename(String filename);

	String getFilename();

	void setFileSize(int fileSize);

	int getFileSize();

	void setTitle(String title);

	String getTitle();

	void setDescription(String description);

	String getDescription();

	void setMediaUri(Uri uri);

	Uri getMediaUri();

	void setPbUrl(String pbUrl);

	String getPbUrl();

	void setAlbum(String album);

	String getAlbum();

	/**
	 * The GPS time and location readings use boxed types so that null can mark a reading that is
	 * absent.
	 */
	void setGpsTime(Long gpsTime);

	Long getGpsTime();

	void setAccuracy(Float accuracy);

	Float getAccuracy();

	void setAltitude(Double altitude);

	Double getAltitude();

	void setLongitude(Double longitude);

	Double getLongitude();

	void setLatitude(Double latitude);

	Double getLatitude();

	void setUploadStatus(UploadStatus uploadStatus);

	UploadStatus getUploadStatus();

	void setBytesSent(int bytesSent);

	int getBytesSent();

	void setUploadId(String uploadId);

	String getUploadId();
}
