package com.bellazo.android.commons.task;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Like an AsyncTask except it performs no background work: onPostExecute is
 * called on the given handler once the delay has passed, unless the task has
 * been cancelled first. Cancelling posts onCancelled to the handler.
 * <p/>
 * A delay of zero is OK, which has the effect that the callback is called in
 * the next event loop.
 */
public class DelayTask {
	private static final Logger logger = LoggerFactory.getLogger(DelayTask.class);
	/**
	 * The shared counter gives each instance a distinct id for log lines only.
	 */
	private static final AtomicInteger instanceCounter = new AtomicInteger(0);

	private Handler handler;
	private long delay;

	// used for logging
	private int instanceId;
	// cancellation state; cancel does nothing once done is set
	private boolean cancelled;
	/**
	 * done and cancelled are read in delayComplete, which always runs on the handler.
	 */
	private boolean done;

	/**
	 * Each task is associated with a handler on which its callbacks are run.
	 * The delay is in milliseconds.
	 */
	public DelayTask(Handler handler, long delay) {
		this.handler = handler;
		this.delay = delay;
		this.instanceId = instanceCounter.incrementAndGet();
		logger.debug("Created " + this);
	}

	/**
	 * Cancel this delay task. Does nothing if the task is already done or
	 * already cancelled.
	 */
	public void cancel() {
		if (done) {
			logger.info(this + ", cancel: Already done, nothing to do");
		} else if (cancelled) {
			logger.warn(this + ", cancel: Already canceled, nothing to do");
		} else {
			logger.debug(this + ", cancel: Cancelling");
			// The flag is set before posting, so a delayComplete already queued sees the
			// cancellation. The queued runnable is not removed, only ignored.
			cancelled = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					onCancelled();
				}
			});
		}
	}

	/**
	 * Start the task, posting the delayed completion to the handler.
	 */
	public void run() {
		// Each call posts another callback. delayComplete checks only cancelled, so every
		// uncancelled one calls onPostExecute.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				delayComplete();
			}
		}, delay);
	}

	protected void onCancelled() {
	}

	/**
	 * Called on the handler once the delay has passed if the task was not
	 * cancelled. Cancelling no longer works after this.
	 */
	protected void onPostExecute() {
	}

	private void delayComplete() {
		if (cancelled) {
			logger.info(this + ", delayComplete: Already canceled, nothing to do");
		} else {
			logger.debug(this + ", delayComplete: Done, calling onPostExecute");
			// done is set before onPostExecute, so cancel called from inside it does nothing.
			done = true;
			onPostExecute();
		}
	}

	@Override
	public String toString() {
		return "DelayTask " + instanceId;
	}
}
