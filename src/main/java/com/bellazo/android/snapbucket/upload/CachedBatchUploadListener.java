/*
 * Wraps a BatchUploadListener so that every event reaches it on the main thread, and the most
 * recent event can be replayed. A callback called off the main thread posts itself to a
 * main-looper Handler and returns. When the posted call runs on the main thread, it builds a
 * Runnable for the event, stores it as lastEventDelivery and runs it. The Runnable reads the
 * listener field when it runs, so after setBatchUploadListener swaps listeners, a replay reaches
 * the new one; while the listener is null, events are stored but dropped.
 */
package com.bellazo.android.snapbucket.upload;

import android.os.Handler;
import android.os.Looper;

import com.bellazo.android.commons.upload.UploadResult;
import com.bellazo.api.core.FileUploadProgressEvent;
import com.bellazo.api.service.model.Media;

public class CachedBatchUploadListener implements BatchUploadListener {
	
	private BatchUploadListener listener;
	/**
	 * Only the latest event is kept, and each new event overwrites it; the callbacks write it only
	 * from the main thread.
	 */
	private Runnable lastEventDelivery;

	public CachedBatchUploadListener() {
	}
	
	/**
	 * Runs on the calling thread, unlike the callbacks. Example: a listener attached after
	 * batchCompleted fired can call this to receive that event.
	 */
	public void redeliverLastEvent() {
		if (lastEventDelivery != null) {
			lastEventDelivery.run();
		}
	}
	
	public void setBatchUploadListener(BatchUploadListener listener) {
		this.listener = listener;
	}

	@Override
	public void onUploadStarted(final BatchUpload batchUpload, final long id) {
		// Posting re-enters this same method on the main thread, where it takes the else branch.
		// Events posted from the upload thread arrive in the Handler queue's order. The other
		// three callbacks follow the same pattern.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					onUploadStarted(batchUpload, id);
				}
			});
		} else {
			lastEventDelivery = new Runnable() {
				public void run() {
					if (listener != null) {
						listener.onUploadStarted(batchUpload, id);
					}
				}
			};
			lastEventDelivery.run();
		}
	}

	@Override
	public void onUploadProgress(final BatchUpload batchUpload, final long id,
			final FileUploadProgressEvent fupe) {
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					onUploadProgress(batchUpload, id, fupe);
				}
			});
		} else {
			lastEventDelivery = new Runnable() {
				public void run() {
					if (listener != null) {
						listener.onUploadProgress(batchUpload, id, fupe);
					}
				}
			};
			lastEventDelivery.run();
		}
	}

	@Override
	public void onUploadCompleted(final BatchUpload batchUpload, final long id,
			final UploadResult result, final Media m) {
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					onUploadCompleted(batchUpload, id, result, m);
				}
			});
		} else {
			lastEventDelivery = new Runnable() {
				public void run() {
					if (listener != null) {
						listener.onUploadCompleted(batchUpload, id, result, m);
					}
				}
			};
			lastEventDelivery.run();
		}
	}

	@Override
	public void batchCompleted(final BatchUpload batchUpload) {
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					batchCompleted(batchUpload);
				}
			});
		} else {
			lastEventDelivery = new Runnable() {
				public void run() {
					if (listener != null) {
						listener.batchCompleted(batchUpload);
					}
				}
			};
			lastEventDelivery.run();
		}
	}

}
