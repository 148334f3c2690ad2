package com.bellazo.android.snapbucket.gaming;

/**
 *
 * Description : RewardRule
 */
public interface RewardRule {

  /**
   * Conditional that indicates whether the reward can unlock.
   */
  boolean canUnlock(Reward reward);

  /**
   * Returns a reason for the unlock
   */
  String getUnlockReason();

  /**
   * Returns the progress for a reward (e.g. 3 more uploads until you unlock )
   */
  String getProgress();


  /**
   * This will mark the action as completed and assume it has been unlocked
   */
  void forceUnlock();
}
