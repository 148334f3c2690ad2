/*
 * Counts uploads and unlocks a reward once the count reaches the threshold passed to the
 * constructor. The count is stored through SnapbucketPreferenceManager and shared by all
 * instances. uploadCompleted adds one to it for qualifying snaps and forces RewardManager to
 * resynchronize, which is where canUnlock is checked.
 */
package com.bellazo.android.snapbucket.gaming;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.utils.TimeUtils;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager;
import com.bellazo.android.snapbucket.db.Snap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description : UploadRewardRule
 */
public class UploadRewardRule extends AbstractCounterRewardRule {

  //-----------------------------------
  //    Static
  //-----------------------------------
  private static final Logger logger = LoggerFactory.getLogger(UploadRewardRule.class);

  public UploadRewardRule(int uploadCount) {
    super(uploadCount);
  }

  public int getCurrentCount() {
    return SnapbucketPreferenceManager.getUploadCount();
  }

  public String getUnlockReason() {
    return Host.getString(R.string.reward_upload_reason,
        getCountThreshold(), TimeUtils.getNumberOrdinal(getCountThreshold()));
  }

  public String getProgress() {
    // For example, threshold 4 with 1 upload gives toGo 3, which is formatted into the progress
    // string. Once uploads reach 4, toGo is not positive and an empty string is returned.
    int toGo = getCountThreshold() - getCurrentCount();
    String progress = "";
    if (toGo > 0) {
      progress = Host.getString(R.string.reward_upload_progress, toGo);
    }
    return progress;
  }

  public void forceUnlock() {
    if (getCurrentCount() < getCountThreshold()) {
      SnapbucketPreferenceManager.setUploadCount(getCountThreshold());
    }
  }

  /**
   * Called to inform the reward manager that an upload was completed
   */
  public static void uploadCompleted(Snap snap) {
    // A null snap, or one for which shouldCountRewards returns false, changes nothing and skips
    // the sync.
    if (snap != null && SnapbucketPreferenceManager.shouldCountRewards(snap.id)) {
      int uploadCount = SnapbucketPreferenceManager.getUploadCount();
      logger.debug("Updating upload count to: " + (++uploadCount));
      SnapbucketPreferenceManager.setUploadCount(uploadCount);

      // update the reward manager
      RewardManager.INSTANCE.synchronize(true);
    }
  }

}
