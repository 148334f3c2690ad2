package com.bellazo.android.snapbucket.gaming;

import java.util.Collection;

/**
 * Description : The RewardSource is a provider of rewards. It can be the Game effects, it can be
 * something else
 */
public interface RewardSource {
  /**
   * Rewards with an empty rule collection are skipped by RewardManager.
   */
  Collection<Reward> getRewards();
}
