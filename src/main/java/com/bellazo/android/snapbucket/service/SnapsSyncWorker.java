/*
 * Removes snaps from the local database whose media file no longer exists on the device, as a
 * managed operation inside the foreground service. Static start and stop methods send request
 * intents to the service, and onRequest routes them to onStart or onStop. At most one scan task
 * runs at a time. A request for a single snap while a task is running is added to that task's
 * queue instead of starting a second task, and a full-scan request while a task is running is
 * ignored. The task takes currentTask and taskLock, which it shares with the worker, and clears
 * currentTask when it finds no more work, is cancelled or ends. Scan progress is reported back to
 * the operation monitor and the worker's busy state.
 */
package com.bellazo.android.snapbucket.service;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.bellazo.android.commons.media.MediaItem;
import com.bellazo.android.commons.media.MediaItemNotFoundException;
import com.bellazo.android.commons.media.MediaStoreProvider;
import com.bellazo.android.commons.service.ForegroundService;
import com.bellazo.android.commons.service.ProgressUpdate;
import com.bellazo.android.commons.service.SimpleProgressUpdate;
import com.bellazo.android.commons.service.operation.AbstractManagedOperation;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.db.SnapsBO;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.NullArgumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapsSyncWorker extends AbstractManagedOperation {

  private interface ProgressUpdateListener {
    public void onProgressUpdated(int percentComplete);
  }

  public static final String ID = SnapsSyncWorker.class.getSimpleName();
  public static final String ID_SHORT = "SSW";

  private static final Logger logger = LoggerFactory.getLogger(SnapsSyncWorker.class);

  private static final String REQUEST_START = "start";
  private static final String REQUEST_STOP = "stop";

  private static final String EXTRA_SNAP_ID = "snapId";

  /**
   * Without a snap id the request asks for a full scan of all snaps.
   */
  public static void start() {
    Intent intent = ForegroundService.makeIntent(getContext(), getForegroundService(), ID);
    intent.putExtra("request_id", REQUEST_START);
    ForegroundService.sendRequest(getContext(), intent);
  }

  public static void start(int snapId) {
    Intent intent = ForegroundService.makeIntent(getContext(), getForegroundService(), ID);
    intent.putExtra("request_id", REQUEST_START);
    intent.putExtra(EXTRA_SNAP_ID, snapId);
    ForegroundService.sendRequest(getContext(), intent);
  }

  public static void stop() {
    Intent intent = ForegroundService.makeIntent(getContext(), getForegroundService(), ID);
    intent.putExtra("request_id", REQUEST_STOP);
    // The stop request is also marked with "must_handle" set to false.
    intent.putExtra("must_handle", false);
    ForegroundService.sendRequest(getContext(), intent);
  }

  /**
   * Started tasks not yet finished or cancelled; isBusy reports true while this is above zero.
   */
  private int taskCount;
  private ScanSnapsTask currentTask;
  /**
   * Guards currentTask between the request thread and the scan task's background thread, so an
   * enqueue and the task's final empty-queue check cannot interleave.
   */
  private Lock taskLock = new ReentrantLock();

  /**
   * Bound to the thread that creates the worker; scan progress is posted here so the monitor is
   * called on that thread.
   */
  private Handler handler = new Handler();

  public SnapsSyncWorker() {
  }

  @Override
  public boolean isBusy() {
    return taskCount > 0;
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getIdShort() {
    return ID_SHORT;
  }

  @Override
  public void onRequest(Intent request) {
    String requestId = request.getStringExtra("request_id");
    if (logger.isDebugEnabled()) {
      logger.debug("onRequest: " + requestId + ", thread=" + Thread.currentThread().getName());
    }

    // Requests without a request_id, or with an unknown one, are ignored.
    if (requestId != null) {
      if (REQUEST_START.equals(requestId)) {
        this.onStart(request);
      } else if (REQUEST_STOP.equals(requestId)) {
        this.onStop();
      }
    }
  }

  private void onScanProgressUpdated(final int percentComplete) {
    handler.post(new Runnable() {
      public void run() {
        operationMonitor.onProgressUpdate(new ProgressUpdate() {
          @Override
          public int getType() {
            return percentComplete;
          }

          @Override
          public String getMessage() {
            // For example, 33 gives "Scanning 33% complete".
            return String.format("Scanning %1$d%% complete", percentComplete);
          }
        });
      }
    });
  }

  private void onScanSnapsFinished(ScanSnapsTask task) {
    // Clears currentTask here as well, which covers cancellation paths where doInBackground did
    // not clear it.
    task.clearIfCurrent();
    taskCount--;
    if (logger.isDebugEnabled()) {
      logger.debug("ScanSnapsTask finished, task count now " + taskCount);
    }
    // The busy-state notification fires only when the last running task ends.
    if (taskCount == 0) {
      notifyBusyStateChanged();
    }
  }

  private void onStart(Intent request) {
    Integer snapId = null;
    // The id extra is read only when present, so a full-scan request stays null rather than
    // becoming snap 0.
    if (request.hasExtra(EXTRA_SNAP_ID)) {
      snapId = request.getIntExtra(EXTRA_SNAP_ID, 0);
    }
    taskLock.lock();
    try {
      if (this.currentTask == null) {
        logger.debug("Creating new ScanSnapsTask");
        this.currentTask = new ScanSnapsTask(snapId) {
          @Override
          protected void onPreExecute() {
            SnapsSyncWorker.this.notifyProgress();
          }
          @Override
          protected void onPostExecute() {
            onScanSnapsFinished(this);
          }
          @Override
          protected void onCancelled() {
            onScanSnapsFinished(this);
          }
        };
        this.currentTask.setProgressUpdateListener(new ProgressUpdateListener() {
          public void onProgressUpdated(int percentComplete) {
            onScanProgressUpdated(percentComplete);
          }
        });
        this.currentTask.run();
        this.taskCount++;
      } else if (snapId == null) {
        logger.debug("ScanSnapsTask currently running, not starting a full scan");
      } else {
        logger.debug("ScanSnapsTask currently running, adding snap " + snapId + " to queue");
        // The running task picks this id up from its queue before it ends, because getNextSnap
        // checks the queue under the same lock.
        this.currentTask.enqueueSnap(snapId);
      }
    } finally {
      taskLock.unlock();
    }
  }

  /**
   * cancel(false) does not interrupt the task. It stops at its next cancellation check, and
   * the task clears currentTask when it ends, not this method.
   */
  private void onStop() {
    taskLock.lock();
    try {
      if (this.currentTask == null) {
        logger.debug("ScanSnapsTask not running, nothing to stop");
      } else {
        logger.debug("Cancelling current ScanSnapsTask");
        this.currentTask.cancel(false);
      }
    } finally {
      taskLock.unlock();
    }
  }

  private void notifyProgress() {
    String message = getContext().getString(R.string.service_notification_working_sync_text);
    operationMonitor.onProgressUpdate(new SimpleProgressUpdate(0, message));
  }

  /**
   * Runs a full scan first when checkAll is set, then drains snapQueue until it is empty or the
   * task is cancelled.
   */
  private class ScanSnapsTask extends SimpleAsyncTask {

    private int percentComplete;
    private boolean checkAll;
    private ConcurrentLinkedQueue<Integer> snapQueue;
    private ProgressUpdateListener progressUpdateListener;

    /**
     * A null id means a full scan with no queue; otherwise the queue starts with that single id.
     */
    public ScanSnapsTask(Integer snapId) {
      if (snapId == null) {
        // check all snaps
        this.checkAll = true;
      } else {
        // check only the specified snap
        this.snapQueue = new ConcurrentLinkedQueue<Integer>();
        this.snapQueue.add(snapId);
      }
    }

    public void enqueueSnap(Integer snapId) {
      if (snapId == null) {
        throw new NullArgumentException("snapId");
      }
      // A full-scan task has no queue until the first single-snap request arrives while it runs.
      if (this.snapQueue == null) {
        this.snapQueue = new ConcurrentLinkedQueue<Integer>();
      }
      this.snapQueue.add(snapId);
    }

    @Override
    protected void doInBackground() {
      // Keep SnapsManager checked out so its content observer stays registered
      // while we're in the middle of checking stuff.
      SnapsManager.getInstance().checkOut(AbstractManagedOperation.getContext());
      try {
        if (this.checkAll) {
          this.checkAll();
        }
        Integer snapId;
        while ((snapId = this.getNextSnap()) != null) {
          this.checkOne(snapId);
        }
      } finally {
        // Done checking out SnapsManager
        SnapsManager.getInstance().checkIn();
        // Runs even if a check throws, so a failed task never blocks new tasks from starting.
        this.clearIfCurrent();
      }
    }

    private void clearIfCurrent() {
      SnapsSyncWorker.this.taskLock.lock();
      try {
        if (SnapsSyncWorker.this.currentTask == this) {
          SnapsSyncWorker.this.currentTask = null;
        }
      } finally {
        SnapsSyncWorker.this.taskLock.unlock();
      }
    }

    private void checkOne(int snapId) {
      Snap snap = SnapsManager.getInstance().getSnapsBO().getByIdFriendly(snapId);
      // An id no longer in the database is skipped, not treated as an error.
      if (snap == null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Snap " + snapId + " is not in the Snaps database");
        }
      } else {
        this.checkMedia(snap);
      }
    }

    private void checkAll() {
      Cursor mySnaps = null;
      try {
        mySnaps = getMySnaps();
        // A null cursor ends the full scan with no progress reported.
        if (mySnaps == null) {
          return;
        }
        int index = 0;
        double total = mySnaps.getCount();
        int idIndex = -1;
        int displayMediaUriIndex = -1;
        // Column positions are looked up once, on the first row, and reused for every later row.
        boolean indexesCached = false;
        if (mySnaps.moveToFirst()) {
          // Cancellation is checked before each row, so a stop request ends the scan between rows.
          while (!this.isCancelled()) {
            if (!indexesCached) {
              indexesCached = true;
              idIndex = mySnaps.getColumnIndex("_id");
              displayMediaUriIndex = mySnaps.getColumnIndex("display_media_uri");
            }
            Snap snap = new Snap();
            snap.id = mySnaps.getInt(idIndex);
            snap.displayMediaUri = mySnaps.getString(displayMediaUriIndex);
            this.checkMedia(snap);
            index++;

            // With 3 snaps the values are 33, 67 and 100. With 1000 snaps, rows 1 to 4 round to 0,
            // which matches the starting value, so the first report is 1 at row 5.
            int newPercentComplete = (int) Math.round(index / total * 100);
            if (newPercentComplete != percentComplete) {
              notifyProgress(newPercentComplete);
            }

            if (!mySnaps.moveToNext()) {
              break;
            }
          }
        }
      } catch (SnapsBO.SnapBOException e) {
        logger.error("Unable to open MySnaps cursor", e);
      } finally {
        if (mySnaps != null) {
          mySnaps.close();
        }
      }
    }

    /**
     * A snap is deleted when its media item cannot be found or the item's file is missing; it
     * survives only when the file exists.
     */
    private void checkMedia(Snap snap) {
      Uri uri = Uri.parse(snap.displayMediaUri);
      boolean deleteSnap = true;
      try {
        MediaItem item = MediaStoreProvider.getMediaItem(AbstractManagedOperation.getContext(), uri);
        if (item.getFile().exists()) {
          deleteSnap = false;
        }
      } catch (MediaItemNotFoundException e) {
        // fall through
      }
      if (deleteSnap) {
        try {
          if (logger.isDebugEnabled()) {
            logger.debug("Deleting snap " + snap.id);
          }
          SnapsManager.getInstance().getSnapsBO().remove(snap);
        } catch (SnapsBO.SnapBOException e) {
          logger.error("Unable to delete snap " + snap.id, e);
        }
      }
    }

    private Integer getNextSnap() {
      // The cancelled flag is read before taking the lock. A cancelled task returns null, which
      // ends the loop and leaves any queued ids unchecked.
      boolean isCancelled = this.isCancelled();
      Integer snapId = null;
      SnapsSyncWorker.this.taskLock.lock();
      try {
        if (isCancelled) {
          SnapsSyncWorker.this.currentTask = null;
        } else {
          if (this.snapQueue != null) {
            snapId = this.snapQueue.poll();
          }
          // An empty or absent queue ends the task, and clearing currentTask under the lock makes
          // the next start request create a new task.
          if (snapId == null) {
            SnapsSyncWorker.this.currentTask = null;
          }
        }
      } finally {
        SnapsSyncWorker.this.taskLock.unlock();
      }
      return snapId;
    }

    private Cursor getMySnaps() throws SnapsBO.SnapBOException {
      Cursor mySnaps = SnapsManager.getInstance().getSnapsBO().getMySnaps();
      if (mySnaps != null) {
        mySnaps.getCount(); // this forces the cursor to query the db and get the count
      }
      return mySnaps;
    }

    private void notifyProgress(final int newPercentComplete) {
      // Stores the value so checkAll reports again only when the rounded percentage changes.
      this.percentComplete = newPercentComplete;
      if (this.progressUpdateListener != null) {
        this.progressUpdateListener.onProgressUpdated(this.percentComplete);
      }
    }

    public void setProgressUpdateListener(ProgressUpdateListener progressUpdateListener) {
      this.progressUpdateListener = progressUpdateListener;
    }
  }
}
