/*
 * Declares the operations of an upload queue: creating items, adding them in bulk, finding the
 * next uploadable item for a named queue, looking items up, updating status, progress and results,
 * and removing or cancelling entries.
 */
package com.bellazo.android.commons.upload.queue;

import android.net.Uri;

import com.bellazo.android.commons.upload.UploadStatus;
import com.bellazo.api.service.model.Media;

import java.util.Collection;

public interface UploadQueue {
	public QueueItem createQueueItem();
	public QueueItem getNextUploadable(String queueName);
	public boolean hasUploadable();
	public int getUploadableCount();
	/**
	 * Most lookups and updates take the numeric queue id, while getByUri and isQueued look up an
	 * entry by its media Uri.
	 */
	public QueueItem getById(long id);
	public Collection<QueueItem> getByStatus(UploadStatus status);
	public boolean updateProgress(long queueId, String uploadId, int progress);
	public boolean updateResults(long queueId, UploadStatus status, Media pbObject);
	public boolean updateStatus(long queueId, UploadStatus status);
	public boolean updateStatusAlbum(long queueId, UploadStatus status, String albumURL);
	public void remove(long queueId);
	public QueueItem getByUri(Uri uri);
	public UploadStatus getStatus(long queueId);
	public boolean isQueued(Uri mediaUri);
	public Uri add(Collection<QueueItem> collection);
	public boolean update(QueueItem queueItem);
	public Uri getUri(long queueId);
	public void removeAll();
	public void cancel(long queueId);
	public void cancelAll();
}
