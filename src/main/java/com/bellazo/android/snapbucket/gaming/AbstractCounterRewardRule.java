package com.bellazo.android.snapbucket.gaming;

/**
 * Description : AbstractCounterRewardRule
 */
public abstract class AbstractCounterRewardRule implements RewardRule {

  private int countThreshold;

  //-----------------------------------
  //    Constructor(s)
  //-----------------------------------
  public AbstractCounterRewardRule(int countThreshold) {
    this.countThreshold = countThreshold;
  }

  //-----------------------------------
  //    Getters / Setters
  //-----------------------------------
  public int getCountThreshold() {
    return countThreshold;
  }

  /**
   * Returns the current count toward the threshold, e.g. if there's a 4 upload reward,
   * countThreshold is 4 and getCurrentCount returns the number of uploads so far.
   */
  public abstract int getCurrentCount();

  //-----------------------------------
  //    Public
  //-----------------------------------
  public boolean canUnlock(Reward reward) {
    // The count unlocks once it equals the threshold, so a threshold of 4 unlocks on the fourth
    // count. The reward argument is ignored, and only the counter decides.
    return getCurrentCount() >= this.countThreshold;
  }

  public abstract String getUnlockReason();

}
