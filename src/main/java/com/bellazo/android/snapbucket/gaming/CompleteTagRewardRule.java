/*
 * Counts snaps whose tagging is complete and unlocks a reward once that count reaches the
 * threshold given at construction. The count is kept in SnapbucketPreferenceManager, so every
 * instance reads the same value. The static completedTagging hook adds one to it and then forces
 * RewardManager to resynchronize, which evaluates canUnlock from the base class.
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
 * Description : CompleteTagRewardRule
 */
public class CompleteTagRewardRule extends AbstractCounterRewardRule {

  //-----------------------------------
  //    Static
  //-----------------------------------
  private static final Logger logger = LoggerFactory.getLogger(CompleteTagRewardRule.class);

  public CompleteTagRewardRule(int tagCount) {
    super(tagCount);
  }

  public int getCurrentCount() {
    return SnapbucketPreferenceManager.getCompleteTagCount();
  }

  public String getUnlockReason() {
    return Host.getString(R.string.reward_complete_tag_reason,
        getCountThreshold(), TimeUtils.getNumberOrdinal(getCountThreshold()));
  }

  public String getProgress() {
    // Once the count meets the threshold, toGo is zero or negative, so no progress text is shown.
    // For example, threshold 5 with count 7 gives -2 and an empty string.
    int toGo = getCountThreshold() - getCurrentCount();
    String progress = "";
    if (toGo > 0) {
      progress = Host.getString(R.string.reward_complete_tag_progress, toGo);
    }
    return progress;
  }

  public void forceUnlock() {
    // Raises the count only up to the threshold, so a count already past it is left as it is.
    if (getCurrentCount() < getCountThreshold()) {
      SnapbucketPreferenceManager.setCompleteTagCount(getCountThreshold());
    }
  }

  /**
   * Called to inform the reward manager that tagging was completed for the given snap. If a
   * reward was unlocked, it is queued for pick up.
   */
  public static void completedTagging(Snap snap) {
    // A null snap, or one for which shouldCountRewards returns false, changes nothing and skips
    // the sync.
    if (snap != null && SnapbucketPreferenceManager.shouldCountRewards(snap.id)) {
      int count = SnapbucketPreferenceManager.getCompleteTagCount();
      // The pre-increment inside the log message does the actual increment, and the incremented
      // value is what gets stored.
      logger.debug("Updating complete tag count to: " + (++count));
      // The count must be written before the forced sync. synchronize(true) marks the manager
      // dirty and recomputes lock states, which read this count through getCurrentCount.
      SnapbucketPreferenceManager.setCompleteTagCount(count);

      // update the reward manager
      RewardManager.INSTANCE.synchronize(true);
    }
  }

}
