/*
 * Acts as the app-wide coordinator for snap work, created once as a singleton. It counts how many
 * callers have checked it out and observes the snaps store while that count is above zero. Each
 * data change, network change or app start runs a work-count task. When that task completes and
 * there is work, the network allows it and a user is signed in, the manager starts the snaps
 * worker. The same result switches the network-watching receiver on or off. Workers report status
 * back through package-level callbacks, which are forwarded to registered listeners and used to
 * decide when to free the uploaded-media cache.
 */
package com.bellazo.android.snapbucket.service;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.android.commons.network.NetworkStatus;
import com.bellazo.android.commons.service.operation.upload.UploadQueueManager;
import com.bellazo.android.commons.utils.ReceiverUtils;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.SnapbucketState;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.db.SnapsBO;
import com.bellazo.android.snapbucket.env.EnvironmentBroadcastReceiver;
import com.bellazo.android.snapbucket.env.EnvironmentChangeType;
import com.bellazo.android.snapbucket.env.EnvironmentListener;
import com.bellazo.android.snapbucket.task.GetWorkCountTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapsManager extends ContentObserver implements EnvironmentListener {

  private static final Logger logger = LoggerFactory.getLogger(SnapsManager.class);

  /**
   * Bound to the main looper, so change notifications and posted startup and cache tasks all run
   * on the main thread.
   */
  private static final Handler handler = new Handler(Looper.getMainLooper());

  private static final long NO_DELAY = 0;

  /**
   * The sync task is posted a second after the startup queue check, 4000 ms against 5000 ms.
   */
  private static final long STARTUP_TASK_DELAY = 4000;
  private static final long SNAPS_SYNC_STARTUP_DELAY = 5000;
  /**
   * Used after network changes; the delay is carried by the check task and passed to
   * SnapsWorker.start once the count comes back.
   */
  private static final long NETWORK_RESTART_DELAY = 15 * 1000;

  /**
   * Number of outstanding checkOut calls not yet matched by checkIn; the store observer is
   * registered only while this is above zero.
   */
  private AtomicInteger checkOutCounter = new AtomicInteger();
  
  /**
   * Three states: null before the first decision, then true or false, so the first call always
   * sets the receiver explicitly.
   */
  private Boolean environmentListenerEnabled;
  private List<SnapStatusListener> snapStatusListeners = new ArrayList<SnapStatusListener>();

  /**
   * The most recent check task; results from any older task are ignored in onCheckQueueComplete.
   */
  private CheckQueueTask checkQueueTask;

  /**
   * Together with lastEventJobStatus, this tracks status events for one snap at a time; -1 means
   * no snap is being tracked.
   */
  private int lastEventSnapId = -1;
  private Snap.JobStatus lastEventJobStatus;
  
  private SnapsBO snapsBo;

  private SnapsManager() {
    super(handler);
    // Configures the shared upload queue so the same item can be queued more than once and
    // cancelled items are not deleted.
    UploadQueueManager.getInstance().setAllowDuplicates(true);
    UploadQueueManager.getInstance().setDeleteOnCancel(false);
    // Registers for environment events for the singleton's whole lifetime; the receiver that
    // delivers them is switched on and off by checkEnvironmentListener.
    EnvironmentBroadcastReceiver.addListener(this);
    this.snapsBo = new SnapsBO();
  }

  public static SnapsManager getInstance() {
    return SingletonHolder.INSTANCE;
  }
  
  public void addSnapStatusListener(SnapStatusListener l) {
    this.snapStatusListeners.add(l);
  }
  
  public void removeSnapStatusListener(SnapStatusListener l) {
    this.snapStatusListeners.remove(l);
  }
  
  public void registerObserver(ContentObserver observer) {
    this.snapsBo.registerObserver(observer);
  }
  
  public void unregisterObserver(ContentObserver observer) {
    this.snapsBo.unregisterObserver(observer);
  }
  
  public SnapsBO getSnapsBO() {
    return snapsBo;
  }
  
  /**
   * Logs a warning if the instance is collected while checkOut calls are still unmatched.
   */
  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    int checkOutCount = checkOutCounter.get();
    if (checkOutCount > 0) {
      if (logger.isWarnEnabled()) {
        logger.warn("LEAK DETECTED IN SnapsManager: checkOutCount=" + checkOutCount);
      }
    }
  }
  
  /**
   * Each call must later be matched by checkIn. Only the 0 to 1 transition registers this object
   * as an observer, so nested checkouts do not register it twice.
   */
  public void checkOut(Context callerContext) {
    this.snapsBo.checkOut(callerContext);
    int checkOutCount = checkOutCounter.incrementAndGet();
    if (checkOutCount==1) {
      this.snapsBo.registerObserver(this);
    }
    if (logger.isDebugEnabled()) {
      logger.debug("SnapsManager checked out: count=" + checkOutCount + ", context=" + callerContext);
    }
  }
  
  /**
   * Only the 1 to 0 transition unregisters the observer; an extra checkIn would drive the count
   * below zero.
   */
  public void checkIn() {
    this.snapsBo.checkIn();
    int checkOutCount = checkOutCounter.decrementAndGet();
    if (checkOutCount==0) {
      this.snapsBo.unregisterObserver(this);
    }
    if (logger.isDebugEnabled()) {
      logger.debug("SnapsManager checked in: count=" + checkOutCount);
    }
  }
  
  /**
   * Both tasks are posted to the main handler and run after fixed delays, not immediately.
   */
  public void onAppStart() {
    if (logger.isDebugEnabled()) {
      logger.debug("onAppStart");
    }
    handler.postDelayed(new PerformStartupTask(), STARTUP_TASK_DELAY);
    handler.postDelayed(new StartSnapSyncTask(), SNAPS_SYNC_STARTUP_DELAY);
  }

  @Override
  public void onEnvironmentChanged(EnvironmentChangeType type) {
    logger.debug("onEnvironmentChanged");
    // Only a network event with no transmission allowed stops the worker; every other event,
    // including non-network types, schedules a fresh queue check.
    if ((type == EnvironmentChangeType.NETWORK) && !SnapbucketApp.canTransmit()) {
      if (logger.isDebugEnabled()) {
        logger.debug("onEnvironmentChanged: Can't transmit, stopping SnapWorker");
      }
      SnapsWorker.stop();
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("onEnvironmentChanged: Network available, checking for work");
      }
      checkQueue(NETWORK_RESTART_DELAY);
    }
  }

  @Override
  public void onChange(boolean selfChange) {
    super.onChange(selfChange);
    logger.debug("onChange");
    checkQueue(NO_DELAY);
  }

  public void cancel(int snapId) {
    SnapsWorker.cancel(snapId);
  }

  public boolean isWaitingOnNetwork() {
    // True only when a user is signed in, queued work exists and the app cannot transmit right
    // now.
    return isAuthed() && hasWork() && !SnapbucketApp.canTransmit();
  }

  void onNoWorkPerformed(Snap snap) {
  }

  void onNoWorkFound() {
  }

  /**
   * Listeners are notified first, in the order they were added, then the cache check runs on this
   * snap's status.
   */
  void onStatusUpdate(Snap snap) {
    for(int i=0; i<this.snapStatusListeners.size(); i++) {
      SnapStatusListener l = this.snapStatusListeners.get(i);
      l.onStatusUpdate(snap);
    }
    clearCacheCheck(snap);
  }

  void onUploadUpdate(Snap snap, int percentComplete) {
    for(int i=0; i<this.snapStatusListeners.size(); i++) {
      SnapStatusListener l = this.snapStatusListeners.get(i);
      l.onUploadUpdate(snap, percentComplete);
    }
  }

  /**
   * Example: snap 7 arrives as UPLOADING, so it is remembered. A later event for snap 7 with
   * another status clears the cache and resets tracking, so the event after that counts as a first
   * event again. An event for a different snap simply replaces the tracked one.
   */
  private void clearCacheCheck(Snap snap) {
    if(lastEventSnapId != snap.id) {
      // First event for this snap: remember it and its job status
      lastEventSnapId = snap.id;
      lastEventJobStatus = snap.jobStatus;
    } else if(lastEventJobStatus == Snap.JobStatus.UPLOADING && lastEventJobStatus != snap.jobStatus) {
      // Received second event for snap. If the job status changed and the last job status was
      // UPLOADING, then clear the cache
      lastEventSnapId = -1;
      lastEventJobStatus = null;
      clearUploadedCache();
    } else {
      // Same snap, but either the previous status was not UPLOADING or the status did not change,
      // so only the remembered status is updated.
      lastEventJobStatus = snap.jobStatus;
    }
  }
  
  private void clearUploadedCache() {
    logger.debug("Clearing Uploaded cache.");
    // The cache is freed later on the main handler, not inside the status callback.
    handler.post(new ClearUploadedCache());
  }
  
  /**
   * The receiver is touched only when the wanted state differs from the recorded one, so repeated
   * calls with the same answer do nothing.
   */
  private void checkEnvironmentListener(boolean hasWork) {
    if (hasWork && ((environmentListenerEnabled == null) || !environmentListenerEnabled.booleanValue())) {
      logger.debug("Enabling network watcher component.");
      ReceiverUtils.enableReceiver(Host.getInstance().getAppContext(), EnvironmentBroadcastReceiver.class.getName());
      environmentListenerEnabled = new Boolean(true);
    } else if (!hasWork && ((environmentListenerEnabled == null) || environmentListenerEnabled.booleanValue())) {
      logger.debug("Disabling network watcher component.");
      ReceiverUtils.disableReceiver(Host.getInstance().getAppContext(), EnvironmentBroadcastReceiver.class.getName());
      environmentListenerEnabled = new Boolean(false);
    }
  }

  /**
   * Any pending task is cancelled without interruption before the new one starts. A superseded
   * task that still finishes is ignored because it is no longer checkQueueTask.
   */
  private void checkQueue(long startDelay) {
    if (checkQueueTask != null) {
      logger.debug("Cancelling existing CheckQueueTask");
      checkQueueTask.cancel(false);
    }
    logger.debug("Creating new CheckQueueTask");
    checkQueueTask = new CheckQueueTask(startDelay) {
      @Override
      protected void onPostExecute() {
        onCheckQueueComplete(this);
      }
    };
    checkQueueTask.run();
  }

  private boolean canRunWorker() {
    // The network test respects the wifi-only preference, unlike isWaitingOnNetwork, which uses
    // the app-level transmit check.
    boolean canTransmit = NetworkStatus.canTransmit(SnapbucketPreferenceManager.isWifiOnlyEnabled());
    return isAuthed() && canTransmit;
  }

  /**
   * A failure to read the count is logged and treated as no work.
   */
  private boolean hasWork() {
    int workCount = 0;
    try {
      workCount = this.snapsBo.getWorkCount();
    } catch (SnapsBO.SnapBOException e) {
      if (logger.isErrorEnabled()) {
        logger.error("Failed to get work count.", e);
      }
    }
    return workCount > 0;
  }

  private boolean isAuthed() {
    return Host.getInstance().getUser() != null;
  }

  private void onCheckQueueComplete(CheckQueueTask task) {
    logger.debug("onCheckQueueComplete: Start");
    // Identity check against the latest task: results from a task replaced by a newer checkQueue
    // call are dropped without starting the worker.
    if (task == checkQueueTask) {
      checkQueueTask = null;
      if (task.isSuccess()) {
        long start = System.currentTimeMillis();
        if ((task.getWorkCount() > 0) && canRunWorker()) {
          // The delay recorded when the check was requested is applied here, for example 15000 ms
          // after a network change.
          SnapsWorker.start(task.getStartDelay());
        }
        // Runs whether or not the worker could start, so the network receiver stays on while work
        // is waiting for a connection.
        checkEnvironmentListener(task.getWorkCount() > 0);
        logger.debug("onCheckQueueComplete: Finished in " +
            (System.currentTimeMillis() - start) + "ms");
      }
    }
  }

  private void performStartup() {
    logger.debug("performStartup");
    checkQueue(NO_DELAY);
  }

  private static class PerformStartupTask implements Runnable {
    @Override
    public void run() {
      SnapsManager.getInstance().performStartup();
    }
  }

  private static class StartSnapSyncTask implements Runnable {
    @Override
    public void run() {
      // The sync worker starts only once app state exists; otherwise this startup attempt is
      // skipped and not retried here.
      SnapbucketState appState = SnapbucketApp.getInstance().getAppState();
      if (appState == null) {
        if (logger.isInfoEnabled()) {
          logger.info("StartSnapSyncTask: SnapbucketState is null, skipping snaps sync");
        }
      } else {
        if (logger.isInfoEnabled()) {
          logger.info("StartSnapSyncTask: Starting snaps sync");
        }
        SnapsSyncWorker.start();
      }
    }
  }

  /**
   * Adds only a stored start delay to the work-count task; checkQueue builds one and overrides its
   * completion callback.
   */
  private static class CheckQueueTask extends GetWorkCountTask {

    private long startDelay;

    public CheckQueueTask(long startDelay) {
      this.startDelay = startDelay;
    }

    public long getStartDelay() {
      return startDelay;
    }
  }
  
  private static class ClearUploadedCache implements Runnable {

    @Override
    public void run() {
      CacheManager.getUserTaggedApiService(CacheManager.CacheContext.PUBLIC).freeDiskResources(true);
    }
    
  }
  
  /**
   * The instance is created on the first getInstance call, during class initialization of this
   * holder.
   */
  private static class SingletonHolder {
    public static final SnapsManager INSTANCE = new SnapsManager();
  }
}
