/*
 * Describes an unlockable reward: its id, description and rules, plus the unlocking rule and lock
 * flag that RewardManager writes back during synchronization.
 */
package com.bellazo.android.snapbucket.gaming;

import java.util.Collection;

/**
 * Description : Reward
 */
public interface Reward {

  String getRewardId();

  String getRewardDescription();

  Collection<RewardRule> getRewardRules();

  RewardRule getUnlocker();

  void setUnlocker(RewardRule rule);

  boolean isRewardLocked();

  void setRewardLocked(boolean locked);

}
