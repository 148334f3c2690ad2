/*
 * Uploads a list of queue items one after another through a single Uploader, moving to the next
 * item only when the previous one finished with SUCCESS and the batch was not cancelled. Items are
 * added before start(). start() creates the Uploader, registers this object as its listener,
 * queues the first item and runs the uploader on a new thread. Each onUploadCompleted stores the
 * result and media on the current wrapper and notifies the BatchUploadListener. It then either
 * queues the next item with that item's delay, or shuts the uploader down and reports that the
 * batch is complete.
 */
package com.bellazo.android.snapbucket.upload;

import android.content.Context;

import com.bellazo.android.commons.upload.UploadListener;
import com.bellazo.android.commons.upload.UploadResult;
import com.bellazo.android.commons.upload.UploadStatus;
import com.bellazo.android.commons.upload.Uploader;
import com.bellazo.android.commons.upload.queue.QueueItem;
import com.bellazo.api.core.FileUploadProgressEvent;
import com.bellazo.api.service.model.Media;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchUpload implements UploadListener {
	
	private static final Logger logger = LoggerFactory.getLogger(BatchUpload.class);

	/**
	 * Pairs a queue item with its delay; result and media stay null until onUploadCompleted fills
	 * them for this item.
	 */
	private static class ItemWrapper {
		
		public QueueItem item;
		public UploadResult result;
		public Media media;
		public long uploadDelay;
		
		public ItemWrapper(QueueItem item, long uploadDelay) {
			this.item = item;
			this.uploadDelay = uploadDelay;
		}
	}
	
	private Context context;
	private boolean started;
	private boolean cancelled;
	private Uploader uploader;
	private List<ItemWrapper> items;
	/**
	 * Position of the item currently uploading; it only grows, and only after a successful
	 * completion.
	 */
	private int index;
	private int completed;
	private boolean success;
	private Exception exception;
	private BatchUploadListener batchUploadListener;
	/**
	 * Queue id of the current item, which cancel() passes to abort.
	 */
	private long currentItemId;

	public BatchUpload(Context context) {
		this.context = context;
		items = new ArrayList<ItemWrapper>();
	}

	public void addItem(QueueItem item) {
		addItem(item, 0L);
	}
	
	/**
	 * The delay is applied only when this item is queued after an earlier one; start() queues the
	 * first item without a delay, so the first item's delay has no effect.
	 */
	public void addItem(QueueItem item, long uploadDelay) {
		if (started) {
			throw new IllegalStateException("BatchUpload already started");
		}
		items.add(new ItemWrapper(item, uploadDelay));
	}
	
	public UploadResult getResult(int index) {
		return items.get(index).result;
	}
	
	public Media getMedia(int index) {
		return items.get(index).media;
	}
	
	public void setBatchUploadListener(BatchUploadListener batchUploadListener) {
		this.batchUploadListener = batchUploadListener;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	public Exception getException() {
		return exception;
	}
	
	public int getSize() {
		return items.size();
	}
	
	public int getCurrentIndex() {
		return index;
	}
	
	public int getCompleted() {
		return completed;
	}
	
	/**
	 * Rejects an empty list or a second call. An exception while creating the uploader or queueing
	 * the first item is stored with success false, but started stays true, so the batch cannot be
	 * retried and batchCompleted is never fired.
	 */
	public void start() {
		if (items.size() == 0) {
			throw new IllegalStateException("BatchUpload.start() called on empty item list");
		}
		if (started) {
			throw new IllegalStateException("BatchUpload already started");
		}
		started = true;
		try {
			uploader = new Uploader(context);
			uploader.setUploadListener(this);
			QueueItem item = items.get(index).item;
			currentItemId = item.getQueueId();
			uploader.upload(item);
			Thread uploadThread = new Thread(uploader);
			uploadThread.start();
		} catch (Exception e) {
			success = false;
			exception = e;
		}
	}
	
	/**
	 * Does nothing before start. The cancelled flag stops the next item from being queued when the
	 * current one completes.
	 */
	public void cancel() {
		if (started) {
			cancelled = true;
			uploader.abort(currentItemId, true);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.bellazo.android.commons.upload.UploadListener#onUploadStarted(long)
	 */
	@Override
	public void onUploadStarted(long id) {
		if (batchUploadListener != null) {
			batchUploadListener.onUploadStarted(this, id);
		}
	}

	/* (non-Javadoc)
	 * @see com.bellazo.android.commons.upload.UploadListener#onUploadProgress(long, com.bellazo.api.core.FileUploadProgressEvent)
	 */
	@Override
	public void onUploadProgress(long id, FileUploadProgressEvent fupe) {
		if (batchUploadListener != null) {
			batchUploadListener.onUploadProgress(this, id, fupe);
		}
	}

	/* (non-Javadoc)
	 * @see com.bellazo.android.commons.upload.UploadListener#onUploadCompleted(long, com.bellazo.android.commons.upload.UploadResult, com.bellazo.api.service.model.Media, java.lang.String)
	 */
	@Override
	public void onUploadCompleted(long id, UploadResult result, Media m, String message) {
		logger.debug("Upload " + id + " completed with result " + result);
		ItemWrapper item = items.get(index);
		item.result = result;
		item.media = m;
		completed++;
		fireUploadCompleted(id, result, m);
		// Example with 3 items: item 0 succeeds, so index becomes 1 and item 1 is queued. If item
		// 1 then fails, the batch ends and item 2 never runs, so its result stays null.
		if (!cancelled && (result == UploadResult.SUCCESS) && ((index + 1) < items.size())) {
			index++;
			ItemWrapper iw = items.get(index);
			currentItemId = iw.item.getQueueId();
			uploader.upload(iw.item, iw.uploadDelay);
		} else {
			// Success requires that the last item ended with SUCCESS. A cancel that arrives while
			// the last item is finishing therefore still reports success.
			success = (result == UploadResult.SUCCESS) && ((index + 1) == items.size());
			uploader.shutDown();
			logger.debug("Batch completed, success=" + success + ", cancelled=" + cancelled);
			fireBatchCompleted();
		}
	}

	public void uploadStatusUpdated(long id, UploadStatus status) {}

	private void fireUploadCompleted(long id, UploadResult result, Media m) {
		if (batchUploadListener != null) {
			batchUploadListener.onUploadCompleted(this, id, result, m);
		}
	}
	
	private void fireBatchCompleted() {
		if (batchUploadListener != null) {
			batchUploadListener.batchCompleted(this);
		}
	}
	
	public QueueItem getItem(int index) {
		return items.get(index).item;
	}
}
