/*
 * Counts saved sets and unlocks a reward once the count reaches the threshold given at
 * construction. The count is kept in SnapbucketPreferenceManager, so all instances share it.
 * setSaved adds one to it and forces RewardManager to resynchronize, where the base class
 * canUnlock compares the count with the threshold.
 */
package com.bellazo.android.snapbucket.gaming;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.utils.TimeUtils;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description : SaveSetRewardRule
 */
public class SaveSetRewardRule extends AbstractCounterRewardRule {

  //-----------------------------------
  //    Static
  //-----------------------------------
  private static final Logger logger = LoggerFactory.getLogger(SaveSetRewardRule.class);

  public SaveSetRewardRule(int setCount) {
    super(setCount);
  }

  public int getCurrentCount() {
    return SnapbucketPreferenceManager.getSaveSetCount();
  }

  public String getUnlockReason() {
    return Host.getString(R.string.reward_save_set_reason,
        getCountThreshold(), TimeUtils.getNumberOrdinal(getCountThreshold()));
  }

  public String getProgress() {
    // For example, threshold 3 with 1 set saved gives toGo 2. At 3 or more saved sets the progress
    // string is empty.
    int toGo = getCountThreshold() - getCurrentCount();
    String progress = "";
    if (toGo > 0) {
      progress = Host.getString(R.string.reward_save_set_progress, toGo);
    }
    return progress;
  }

  public void forceUnlock() {
    // Only raises the count to the threshold, so a count already past it is left unchanged.
    if (getCurrentCount() < getCountThreshold()) {
      SnapbucketPreferenceManager.setSaveSetCount(getCountThreshold());
    }
  }

  /**
   * Called to inform the reward manager that a set was saved. If a reward was unlocked, it is
   * queued for pick up.
   */
  public static void setSaved() {
    // Every call counts one saved set, with no snap check. The pre-increment in the log message
    // produces the value that is stored.
    int setsSaved = SnapbucketPreferenceManager.getSaveSetCount();
    logger.debug("Updating set save count to: " + (++setsSaved));
    SnapbucketPreferenceManager.setSaveSetCount(setsSaved);

    // update the reward manager
    RewardManager.INSTANCE.synchronize(true);

  }

}
