/*
 * Keeps a queue of media uploads as rows behind a content provider and keeps an in-memory count of
 * rows whose status is PENDING, RETRYING or UPLOADING. The single instance seeds that count once,
 * by querying the provider when it is built. After that, every method that inserts, updates or
 * deletes rows reads the row's old status first and, only when the provider reports the change
 * succeeded, moves the count up or down by comparing old and new status. One static reentrant lock
 * guards all provider access and the count, so a read of the count never sees a change half
 * applied.
 */
package com.bellazo.android.commons.upload.queue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.upload.UploadStatus;
import com.bellazo.api.service.model.Media;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the processor for the upload queue.  Takes care of the blocking synchronization issues.
 *
 */
public class UploadQueueImpl implements UploadQueue {

	private static final Logger logger = LoggerFactory.getLogger(UploadQueueImpl.class);

	// enforce single accessor in static instance
	private static final Lock lock = new ReentrantLock();

	/**
	 * Projection for every query that builds a full QueueItem; loadQueueItem looks each column up
	 * by name, so it can only read columns listed here.
	 */
	private static String[] queueItemColumns = {
    	"_id",
    	"username",
    	"filename",
    	"filesize",
        "media_uri",
        "pb_url",
        "album_path",
        "title",
        "description",
        "gps_time",
        "altitude",
        "longitude",
        "latitude",
        "bytes_sent",
        "upload_status"
    };

	/**
	 * Cached number of active rows (PENDING, RETRYING or UPLOADING), read and written only while
	 * holding the lock, except during construction in init.
	 */
	private int activeSize;

	protected ContentResolver contentResolver = null;

	/**
	 * Runs once, from SingletonHolder's class initialisation, so init counts rows without taking
	 * the lock.
	 */
	private UploadQueueImpl() {
		contentResolver = Host.getInstance().getContentResolver();
		init();
	}

	/**
	 * @return The upload queue implementation - there is only one instance of this queue.
	 */
    public static UploadQueueImpl getInstance() {
    	// Touching SingletonHolder here triggers the lazy, one-time construction; the JVM's class
    	// initialisation makes that single construction hold across threads.
    	return SingletonHolder.INSTANCE;
    }

    /*
	 * See interface for description.
	 */
	@Override
    public QueueItem createQueueItem() {
    	// Gives a bare QueueItemImpl; loadQueueItem also uses this to build items from cursor
    	// rows.
    	return new QueueItemImpl();
    }

	/*
	 * See interface for description.
	 */
	@Override
	public Uri add(Collection<QueueItem> queueItems) {
		// Stays null for an empty or null collection and for any batch of more than one, since
		// only the single-insert path gets a row Uri back.
		Uri result = null;

		if (queueItems != null && !queueItems.isEmpty()) {
			lock.lock();
			try {
				int numInserts = 0;
				int numActiveInserts = 0;
				ContentValues[] values = new ContentValues[queueItems.size()];

				// Load the values into the content
				// Ensures we get number of active inserts
				for (QueueItem item : queueItems) {
					// Every field except status is copied as-is; bytes_sent, pb_url and upload_id
					// are not written on insert.
					ContentValues cv = new ContentValues(11);
					cv.put("media_uri", item.getMediaUri().toString());
					cv.put("filename", item.getFilename());
					cv.put("filesize", item.getFileSize());
					cv.put("username", item.getUsername());
					cv.put("album_path", item.getAlbum());
					cv.put("title", item.getTitle());
					cv.put("description", item.getDescription());
					cv.put("gps_time", item.getGpsTime());
					cv.put("altitude", item.getAltitude());
					cv.put("longitude", item.getLongitude());
					cv.put("latitude", item.getLatitude());

					// A missing status means a new item, so it is stored as PENDING and counted as
					// active.
					if (item.getUploadStatus() == null) {
						cv.put("upload_status", UploadStatus.PENDING.toString());
						numActiveInserts++;
					} else {
						cv.put("upload_status", item.getUploadStatus().toString());

						if (isActive(item.getUploadStatus())) {
							numActiveInserts++;
						}
					}

					// numInserts doubles as the write index, so after the loop it equals
					// queueItems.size() and every array slot is filled.
					values[numInserts] = cv;
					numInserts++;
				}

				// ensure proper activeSize and log keeping
				if (numInserts == 1) {
					// A single item goes through insert rather than bulkInsert so that its new row
					// Uri can be returned.
					result = contentResolver.insert(UploadQueueProvider.QueuedUploads.getContentUri(), values[0]);
					// Adds numActiveInserts (0 or 1) only when the provider returned a Uri; a null
					// result means no row was written, so the multiplier is 0.
					this.activeSize += numActiveInserts * (null == result ? 0 : 1);
				} else {
					// bulkInsert returns only a count, not which rows were written, so a partial
					// failure cannot be traced to particular items.
					int actualInserts = contentResolver.bulkInsert(UploadQueueProvider.QueuedUploads.getContentUri(), values);
					if (actualInserts == numInserts) {
						this.activeSize += numActiveInserts;
					} else {
						logger.warn("Some number of inserts failed.  Expected: " + numInserts + " Actual: " + actualInserts);
						logger.warn("Incrementing activeSize by " + Math.min(numActiveInserts, actualInserts) + ", but that might not be correct");
						// Estimate for a partial failure; e.g. 3 items with 2 active and
						// actualInserts 1 adds min(2, 1) = 1, so the count cannot grow past the
						// rows actually written.
						this.activeSize += Math.min(numActiveInserts, actualInserts);
					}
				}
			} finally {
				lock.unlock();
			}
		}

		return result;
	}


	/*
	 * See interface for description.
	 */
	@Override
	public boolean update(QueueItem item) {
		boolean result = true;
		lock.lock();
		try {
			// The item must already carry the queue id of an existing row; the update targets that
			// row's Uri.
			long queueId = item.getQueueId();
			if (logger.isDebugEnabled()) {
				logger.debug("Updating queue item: queueId=" + queueId);
			}

			// Reads the status before writing; the lock is reentrant, so this nested locked call
			// does not block on the lock already held.
			UploadStatus oldStatus = getStatus(queueId);

			ContentValues cv = new ContentValues(12);
			cv.put("username", item.getUsername());
			cv.put("filename", item.getFilename());
			cv.put("filesize", item.getFileSize());
			cv.put("media_uri", item.getMediaUri().toString());
			cv.put("title", item.getTitle());
			cv.put("description", item.getDescription());
			cv.put("gps_time", item.getGpsTime());
			cv.put("accuracy", item.getAccuracy());
			cv.put("altitude", item.getAltitude());
			cv.put("longitude", item.getLongitude());
			cv.put("latitude", item.getLatitude());
			cv.put("upload_status", item.getUploadStatus().toString());
			cv.put("upload_id", item.getUploadId());
			cv.put("bytes_sent", item.getBytesSent());

			// Rewrites the whole row from the item, including upload_id and accuracy, which
			// queueItemColumns does not read back.
			int resultcount = contentResolver.update(getUri(queueId), cv, null, null);
			if (resultcount == 1) {
				// Only a crossing between active and inactive changes the count; e.g. PENDING to
				// UPLOADING leaves it unchanged, UPLOADING to FINISHED lowers it by one.
				if (isActive(oldStatus) && !isActive(item.getUploadStatus())) {
					this.activeSize--;
				} else if (!isActive(oldStatus) && isActive(item.getUploadStatus())) {
					this.activeSize++;
				}
			} else {
				result = false;
			}

		} finally {
			lock.unlock();
		}

		return result;
	}


	/*
	 * See interface for description.
	 */
	@Override
	public boolean updateStatus(long queueId, UploadStatus status) {
		boolean result = true;
		lock.lock();
		try {
			// The old status must be read before the update, because afterwards the row holds the
			// new one.
			UploadStatus oldStatus = getStatus(queueId);
			if (logger.isDebugEnabled()) {
				logger.debug("Updating status of queue item " + queueId + " from " + oldStatus.toString() + " to " + status.toString());
			}

			ContentValues cv = new ContentValues(1);
			cv.put("upload_status", status.toString());
			// Only upload_status is written here; all other columns keep their stored values.
			int resultcount = contentResolver.update(getUri(queueId), cv, null, null);

			if (resultcount == 1) {
				if (isActive(oldStatus) && !isActive(status)) {	// old status IS active, new status IS NOT active, so decrement active size
					this.activeSize--;
				} else if (!isActive(oldStatus) && isActive(status)) { // old status IS NOT active, new status IS active, so increment active size
					this.activeSize++;
				}

				if (logger.isDebugEnabled()) {
					logger.debug("updateStatus: activeSize=" + this.activeSize);
				}

			} else {
				logger.warn("updateStatus: Update of queue item " + queueId + " failed");
				result = false;
			}

		} finally {
			lock.unlock();
		}

		return result;
	}

	/*
	 * See interface for description.
	 */
	@Override
	public boolean updateStatusAlbum(long queueId, UploadStatus status, String album) {
		boolean result = true;
		lock.lock();
		try {
			// Same count logic as updateStatus, but album_path is written in the same provider
			// update as the status.
			UploadStatus oldStatus = getStatus(queueId);
			if (logger.isDebugEnabled()) {
				logger.debug("Updating status and album of queue item " + queueId + " status: " + oldStatus + " => " + status + ", album: " + album);
			}

			ContentValues cv = new ContentValues(1);
			cv.put("upload_status", status.toString());
			cv.put("album_path", album);

			int resultcount = contentResolver.update(getUri(queueId), cv, null, null);

			if (resultcount == 1) {
				if (isActive(oldStatus) && !isActive(status)) {	// old status IS active, new status IS NOT active, so decrement active size
					this.activeSize--;
				} else if (!isActive(oldStatus) && isActive(status)) { // old status IS NOT active, new status IS active, so increment active size
					this.activeSize++;
				}

				if (logger.isDebugEnabled()) {
					logger.debug("updateStatus: activeSize=" + this.activeSize);
				}

			} else {
				logger.warn("updateStatusAlbum: Update of queue item " + queueId + " failed");
				result = false;
			}

		} finally {
			lock.unlock();
		}

		return result;
	}


	/*
	 * See interface for description.
	 */
	@Override
	public boolean updateResults(long queueId, UploadStatus status, Media media) {
		boolean result = true;
		lock.lock();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Updating results of queue item " + queueId);
			}

			// getStatus returns null for a missing row, and isActive(null) is false, so a missing
			// row counts as inactive.
			UploadStatus oldStatus = getStatus(queueId);
			ContentValues cv = new ContentValues(2);
			cv.put("upload_status", status.toString());
			// Stores the media's browse URL in pb_url, which loadQueueItem later reads back as the
			// item's pb url.
			cv.put("pb_url", media.getBrowseUrl());
			int resultcount = contentResolver.update(getUri(queueId), cv, null, null);

			if (resultcount == 1) {
				if (isActive(oldStatus) && !isActive(status)) {
					this.activeSize--;
				} else if (!isActive(oldStatus) && isActive(status)) {
					this.activeSize++;
				}
			} else {
				result = false;
			}

		} finally {
			lock.unlock();
		}

		return result;
	}

	/*
	 * See interface for description.
	 */
	@Override
	 public boolean updateProgress(long queueId, String uploadId, int bytesUploaded) {
		boolean result = true;
		lock.lock();
		try {
			// Progress writes touch only bytes_sent and upload_id, never status, so the active
			// count is left alone.
			ContentValues cv = new ContentValues(2);
			cv.put("bytes_sent", bytesUploaded);
			cv.put("upload_id", uploadId);
			int resultcount = contentResolver.update(getUri(queueId), cv, null, null);

			if (!(resultcount == 1)) {
				result = false;
			}

		} finally {
			lock.unlock();
		}

		return result;
	 }


	 /*
	 * See interface for description.
	 */
	@Override
	public void cancel(long queueId) {
		lock.lock();
		try {
			// A row that does not exist yields a null status, which isActive treats as inactive,
			// so the count is not lowered.
			UploadStatus oldStatus = getStatus(queueId);
			if (logger.isInfoEnabled()) {
				logger.info("Cancelling item in queue: " + queueId);
			}

			ContentValues cv = new ContentValues(2);
			// Cancelling also resets the progress counter to zero.
			cv.put("bytes_sent", 0);
			cv.put("upload_status", UploadStatus.CANCELLED.toString());

			int resultcount = contentResolver.update(getUri(queueId), cv, null, null);

			// only adjust activecount when we actually update a row, in case someone tries to cancel an already deleted item
			if (isActive(oldStatus) && resultcount == 1) {
				this.activeSize--;
			}

		} finally {
			lock.unlock();
		}
	}


	/*
	 * See interface for description.
	 */
	@Override
	public void cancelAll() {
		lock.lock();
		try {
			if (logger.isInfoEnabled()) {
				logger.info("Cancelling all items in queue");
			}

			ContentValues cv = new ContentValues(2);
			cv.put("bytes_sent", 0);
			cv.put("upload_status", UploadStatus.CANCELLED.toString());

			// Builds "NOT upload_status = (?)" so the update skips FINISHED rows and cancels every
			// other row.
			StringBuilder where = new StringBuilder();
			where.append("NOT");
			where.append(" " + "upload_status" + " = (?)");

			// The returned row count is ignored; whatever rows changed, the reset below follows.
			contentResolver.update(UploadQueueProvider.QueuedUploads.getContentUri(), cv, where.toString(), new String[] { UploadStatus.FINISHED.toString() });
			// FINISHED is inactive and every other row is now CANCELLED, which is inactive too, so
			// the count is set to zero rather than adjusted.
			this.activeSize = 0;

		} finally {
			lock.unlock();
		}
	}


	/*
	 * See interface for description.
	 */
	@Override
	public void remove(long queueId) {
		lock.lock();
		try {
			if (logger.isInfoEnabled()) {
				logger.info("Deleting item from queue: " + queueId);
			}

			// Status is read before the delete because the row is gone afterwards.
			UploadStatus oldStatus = getStatus(queueId);

			int resultcount = contentResolver.delete(getUri(queueId), null, null);

			// only adjust activecount when we actually delete a row, in case someone tries to delete an already deleted item
			if (isActive(oldStatus) && resultcount == 1) {
				this.activeSize--;
			}

		} finally {
			lock.unlock();
		}
	}


	/*
	 * See interface for description.
	 */
	@Override
	public void removeAll() {
		lock.lock();
		try {
			if (logger.isInfoEnabled()) {
				logger.info("Deleting all items from queue");
			}

			// Deletes every row with no filter, so no active rows remain and the count resets to
			// zero.
			contentResolver.delete(UploadQueueProvider.QueuedUploads.getContentUri(), null, null);
			this.activeSize = 0;

		} finally {
			lock.unlock();
		}
	}


	/*
	 * See interface for description.
	 */
	@Override
	public boolean hasUploadable() {
		// Answers from the cached count rather than querying the provider.
		return (getUploadableCount() > 0);
	}


	/*
	 * See interface for description.
	 */
	@Override
	public int getUploadableCount() {
		int size;

		lock.lock();
		try {
			// Copied under the lock so the value is consistent; the debug log below runs after the
			// lock is released.
			size = this.activeSize;
		} finally {
			lock.unlock();
		}

		if (logger.isDebugEnabled()) {
			logger.debug("getUploadableCount: activeSize=" + size);
		}

		return size;
	}

	/*
	 * See interface for description.
	 */
	@Override
	public QueueItem getNextUploadable(String username) {
		// Items are chosen only for the given username, and PENDING items always take priority
		// over RETRYING ones.
		QueueItem item;
		lock.lock();
		try {
			/*
			 * First we check for something that is pending. When an item is put
			 * in the queue, it is marked as pending. We want those processed
			 * first. When we have processed all pending items then we process
			 * all the retrying items.
			 */
			Cursor c = null;
			try {
				// The pending query passes no sort order, so "first" is whichever matching row the
				// provider returns first.
				c = getPendingCursor(username);
				item = getFirstQueueItem(c);
			} finally {
				if (c != null) {
					c.close();
				}
			}

			/*
			 * If there are no pending items then check for retrying items.
			 */
			if (item == null) {
				getFirstQueueItem(c);
				try {
					// Reached only when no PENDING row exists for this user; if no RETRYING row
					// exists either, item stays null.
					c = getRetryingCursor(username);
					item = getFirstQueueItem(c);
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}

		} finally {
			lock.unlock();
		}

		return item;
	}

	/*
	 * See interface for description.
	 */
	@Override
	public QueueItem getById(long queueId) {
		QueueItem item = null;

		Cursor c = null;
		lock.lock();
		try {
			// Filters by _id in a selection on the collection Uri instead of the row Uri that
			// getUri builds; a missing id returns null.
			c = contentResolver.query(UploadQueueProvider.QueuedUploads.getContentUri(), queueItemColumns, "_id = ?", new String[] {
					Long.toString(queueId) }, "_id");
			if (c != null && c.moveToFirst()) {
				item = loadQueueItem(c);
			}

		} finally {

			if (c != null) {
				c.close();
			}

			lock.unlock();
		}

		return item;
	}


	/*
	 * See interface for description.
	 */
	@Override
	public QueueItem getByUri(Uri uploadQueueUri) {
		QueueItem item = null;
		Cursor c = null;
		lock.lock();

		try {
			// The caller's Uri is queried directly, so a collection Uri yields its lowest _id row,
			// because rows are sorted by _id.
			c = contentResolver.query(uploadQueueUri, queueItemColumns, null, null, "_id");
			if (c != null && c.moveToFirst()) {
				item = loadQueueItem(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}

			lock.unlock();
		}

		return item;
	}


 	/*
	 * Get all QueueItems by status.
	 */
	@Override
	public Collection<QueueItem> getByStatus(UploadStatus uploadStatus) {
		ArrayList<QueueItem> uploadableItems;
		Cursor c = null;
		lock.lock();

		try {
			// An IN list holding one parameter matches a single status exactly; the result is
			// ordered by _id and is empty, never null, when nothing matches.
			c = contentResolver.query(UploadQueueProvider.QueuedUploads.getContentUri(), queueItemColumns, "upload_status IN ( ? )",
					new String[] { uploadStatus.toString() }, "_id");

			uploadableItems = new ArrayList<QueueItem>();

			if (c != null && c.moveToFirst()) {
				do {
					QueueItem item = loadQueueItem(c);
					uploadableItems.add(item);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
			lock.unlock();
		}

		return uploadableItems;
	}

	/*
	 * See interface for description.
	 */
	@Override
	public UploadStatus getStatus(long queueId) {
		UploadStatus status = null;

		lock.lock();
		try {

			// Queries only the status column of the single row Uri; the caller must hold the lock
			// or get it here.
			Cursor c = contentResolver.query(getUri(queueId), new String[] { "upload_status" }, null, null, null);
			try {
				if (c != null && c.moveToFirst()) {
					// The stored text must equal an UploadStatus constant name, which holds
					// because every write uses toString() of an enum constant.
					status = UploadStatus.valueOf(c.getString(c.getColumnIndex("upload_status")));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		} finally {
			lock.unlock();
		}

		return status;

	}

	/*
	 * See interface for description.
	 */
	@Override
	public Uri getUri(long queueId) {
		// Appends the queue id to the collection Uri, e.g. id 42 gives the collection Uri followed
		// by "/42".
		return ContentUris.withAppendedId(UploadQueueProvider.QueuedUploads.getContentUri(), queueId);
	}


	/*
	 * See interface for description.
	 */
	@Override
	public boolean isQueued(Uri mediaUri) {
		lock.lock();
		boolean result = false;
		Cursor c = null;
		try {
			// Matches only rows in one of the three active statuses, so a media Uri whose upload
			// finished or was cancelled can be queued again.
			c = contentResolver.query(UploadQueueProvider.QueuedUploads.getContentUri(), new String[] { "media_uri", "upload_status" }, "upload_status"
					+ " IN ( ?, ?, ? ) AND " + "media_uri" + " = ?",
					(new String[] { UploadStatus.PENDING.toString(), UploadStatus.RETRYING.toString(), UploadStatus.UPLOADING.toString(), mediaUri.toString() }), null);
			if (c != null && c.moveToFirst()) {
				result = true;
			}
		} finally {
			if (c != null) {
				c.close();
			}
			lock.unlock();
		}

		return result;
	}


	/**
	 * SingletonHolder is loaded on the first execution of Singleton.getInstance() or the first
	 * access to SingletonHolder.INSTANCE, not before
	 */
	private static class SingletonHolder {
		/**
		 * Built when this holder class is first used, which getInstance triggers.
		 */
		public static final UploadQueueImpl INSTANCE = new UploadQueueImpl();
	}

	/*
	 * Initialize the queue by loading data
	 */
	private void init() {
		Cursor c = null;
		try {
			// Uses the same three statuses as isActive, so the seeded count agrees with the later
			// adjustments.
			c = contentResolver.query(UploadQueueProvider.QueuedUploads.getContentUri(), new String[] { "media_uri" },
					"upload_status" + " IN (?, ?, ?)",
					new String[] { UploadStatus.PENDING.toString(), UploadStatus.RETRYING.toString(), UploadStatus.UPLOADING.toString() }, null);
			if (null != c) {
				// Counts rows by walking the cursor; moveToNext starts before the first row, so an
				// empty result leaves the count at 0.
				while (c.moveToNext()) {
					this.activeSize++;
				}
			}
		} finally {
			if (null != c) {
				c.close();
			}
		}
	}

	/*
	 * Helper function to determine whether an UploadStatus is one that constitutes an item being in the queue or not.
	 */
	private static boolean isActive(UploadStatus status) {
		// A null status, as for a missing row, is inactive.
		return (status == UploadStatus.PENDING || status == UploadStatus.RETRYING || status == UploadStatus.UPLOADING);
	}

	private Cursor getPendingCursor(String account) {
		Cursor c;
		// Selection and arguments line up by position: first ? is the status, second ? is the
		// username.
		c = contentResolver.query(UploadQueueProvider.QueuedUploads.getContentUri(), queueItemColumns, "upload_status" + " = ? AND " + "username" + " = ?",
				new String[] { UploadStatus.PENDING.toString(), account }, null);
		return c;
	}

	private Cursor getRetryingCursor(String account) {
		Cursor c;

		// Same query as getPendingCursor with RETRYING in place of PENDING.
		c = contentResolver.query(UploadQueueProvider.QueuedUploads.getContentUri(), queueItemColumns, "upload_status" + " = ? AND " + "username" + " = ?",
				new String[] { UploadStatus.RETRYING.toString(), account }, null);
		return c;
	}

	private QueueItem getFirstQueueItem(Cursor c) {
		QueueItem item = null;
		// Reads only the first row and leaves the cursor open; closing it is the caller's job.
		if (c != null && c.moveToFirst()) {
			item = loadQueueItem(c);
		}
		return item;
	}

	private QueueItem loadQueueItem(Cursor c) {
    	/*
    	 * IMPORTANT: If you change column names in queueItemColumns, they must change here.
    	 */
		QueueItem item = createQueueItem();
		// Each getColumnIndex depends on the column being in the cursor's projection, which for
		// every caller in this class is queueItemColumns.
		item.setQueueId(c.getLong(c.getColumnIndex("_id")));
		item.setUsername(c.getString(c.getColumnIndex("username")));
		item.setFilename(c.getString(c.getColumnIndex("filename")));
		item.setFileSize(c.getInt(c.getColumnIndex("filesize")));
		item.setMediaUri(Uri.parse(c.getString(c.getColumnIndex("media_uri"))));
		item.setPbUrl(c.getString(c.getColumnIndex("pb_url")));
		item.setAlbum(c.getString(c.getColumnIndex("album_path")));
		item.setTitle(c.getString(c.getColumnIndex("title")));
		item.setDescription(c.getString(c.getColumnIndex("description")));
		item.setGpsTime(c.getLong(c.getColumnIndex("gps_time")));
		item.setAltitude(c.getDouble(c.getColumnIndex("altitude")));
		item.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
		item.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
		// Status text goes through UploadStatus.valueOf, so it must be the exact name of a
		// constant.
		item.setUploadStatus(UploadStatus.valueOf(c.getString(c.getColumnIndex("upload_status"))));
		item.setBytesSent(c.getInt(c.getColumnIndex("bytes_sent")));
		return item;
	}
}
