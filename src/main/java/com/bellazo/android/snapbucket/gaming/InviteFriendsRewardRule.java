/*
 * Tracks how many friends were invited and unlocks a reward once that total reaches the threshold
 * passed to the constructor. The total is stored through SnapbucketPreferenceManager and shared by
 * all instances. inviteFriendsCompleted adds to it and forces RewardManager to resynchronize,
 * which evaluates canUnlock.
 */
package com.bellazo.android.snapbucket.gaming;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.utils.TimeUtils;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description : InviteFriendsRewardRule
 */
public class InviteFriendsRewardRule extends AbstractCounterRewardRule {

  //-----------------------------------
  //    Static
  //-----------------------------------
  private static final Logger logger = LoggerFactory.getLogger(InviteFriendsRewardRule.class);

  public InviteFriendsRewardRule(int inviteFriends) {
    super(inviteFriends);
  }

  public int getCurrentCount() {
    return SnapbucketPreferenceManager.getInviteFriendsCount();
  }

  public String getUnlockReason() {
    return Host.getString(R.string.reward_invite_friends_reason,
        getCountThreshold(), TimeUtils.getNumberOrdinal(getCountThreshold()));
  }

  public String getProgress() {
    // With threshold 10 and 4 invites stored, toGo is 6 and the progress string is formatted with
    // 6. At or past the threshold it stays empty.
    int toGo = getCountThreshold() - getCurrentCount();
    String progress = "";
    if (toGo > 0) {
      progress = Host.getString(R.string.reward_invite_friends_progress, toGo);
    }
    return progress;
  }

  public void forceUnlock() {
    if (getCurrentCount() < getCountThreshold()) {
      SnapbucketPreferenceManager.setInviteFriendsCount(getCountThreshold());
    }
  }

  /**
   * Called to inform the reward manager that an invitation was completed
   */
  public static void inviteFriendsCompleted(int count) {
    // Adds the amount the caller passes rather than one. For example, stored 3 plus count 2 stores
    // 5.
    int saveCount = SnapbucketPreferenceManager.getInviteFriendsCount();
    logger.debug("Updating invite friends count to: " + (saveCount + count));
    SnapbucketPreferenceManager.setInviteFriendsCount(saveCount + count);

    // update the reward manager
    RewardManager.INSTANCE.synchronize(true);
  }

}
