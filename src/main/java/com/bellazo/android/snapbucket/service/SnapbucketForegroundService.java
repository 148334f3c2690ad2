/*
 * Runs app work as managed operations inside a foreground service and keeps one status
 * notification up to date while they run. The nested factory turns an operation id into a fresh
 * worker instance, and the service returns that factory to its base class. The notification is
 * built lazily on first request and then reused. Each progress update from a running operation
 * replaces the notification's text with the update's message, while the title and tap target stay
 * the same.
 */
package com.bellazo.android.snapbucket.service;

import android.app.Notification;
import android.app.PendingIntent;

import com.bellazo.android.commons.service.ForegroundService;
import com.bellazo.android.commons.service.ManagedOperation;
import com.bellazo.android.commons.service.ManagedOperationFactory;
import com.bellazo.android.commons.service.ProgressUpdate;
import com.bellazo.android.commons.service.operation.upload.UploadQueueWorker;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.activity.MyProfileActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapbucketForegroundService extends ForegroundService {

  private static final Logger logger = LoggerFactory.getLogger(SnapbucketForegroundService.class);

  private static final long DEFAULT_UPLOAD_DELAY = 0;
  private static final int NOTIFICATION_ID = 720890731;
  private static final String SOURCE_NOTIFICATION = "status_notification";

  /**
   * Created in the constructor and never replaced, so every call to getFactory returns the same
   * instance.
   */
  private ManagedOperationFactory factory;
  private PendingIntent notificationIntent;
  private Notification notification;

  public SnapbucketForegroundService() {
    factory = new ManagedOperationFactoryImpl();
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected ManagedOperationFactory getFactory() {
    return factory;
  }

  @Override
  protected Notification getNotification() {
    // Built only once; later calls return the same object, whose text is changed in place by
    // updateNotificationText.
    if (notification == null) {
      // Tapping the notification opens the profile screen, tagged with SOURCE_NOTIFICATION as the
      // source of the launch.
      notificationIntent = PendingIntent.getActivity(this, 0,
          MyProfileActivity.makeIntent(this, SOURCE_NOTIFICATION, false), 0);

      String title = getString(R.string.service_notification_title);
      String text = getString(R.string.service_notification_text_default);

      notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
      notification.setLatestEventInfo(this, title, text, notificationIntent);
    }
    return notification;
  }

  @Override
  protected int getNotificationId() {
    return NOTIFICATION_ID;
  }

  private void updateNotificationText(String text) {
    String title = getString(R.string.service_notification_title);
    // getNotification runs first, so notificationIntent is already set by the time it is reused
    // below.
    Notification notification = getNotification();
    notification.setLatestEventInfo(this, title, text, notificationIntent);

    // Pushes the edited notification through the base class so the visible status notification
    // shows the new text.
    updateNotification(notification);
    if (logger.isDebugEnabled()) {
      logger.debug("Updating notification to: " + text);
    }
  }

  @Override
  public void onProgressUpdate(ProgressUpdate progress) {
    // Every progress message from any operation is shown as the notification text, so the most
    // recent update wins.
    updateNotificationText(progress.getMessage());
  }

  /**
   * Maps each id listed by getIds to a new worker instance per call; an unknown id gives null.
   */
  static class ManagedOperationFactoryImpl implements ManagedOperationFactory {

    @Override
    public ManagedOperation create(String id) {
      logger.debug("Creating new managed operation: " + id);
      ManagedOperation result = null;
      if (UploadQueueWorker.ID.equals(id)) {
        // Upload workers are created with a zero start delay.
        result = new UploadQueueWorker(DEFAULT_UPLOAD_DELAY);
      } else if (SnapsWorker.ID.equals(id)) {
        result = new SnapsWorker();
      } else if (SnapsSyncWorker.ID.equals(id)) {
        result = new SnapsSyncWorker();
      }
      return result;
    }

    @Override
    public String[] getIds() {
      return new String[] {
          UploadQueueWorker.ID,
          SnapsWorker.ID,
          SnapsSyncWorker.ID
      };
    }
  }
}
