package com.bellazo.android.snapbucket.gaming;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.db.SnapsBO;
import com.bellazo.android.snapbucket.service.SnapsManager;
import com.bellazo.android.snapbucket.supplier.MasterEffectSupplier;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description : This class manages a data structure which aggregates the available rewards and
 * whether they've been earned/picked up. Reward rules notify this class when reward criteria are
 * met.
 *
 */
public enum RewardManager {

  /**
   * This is the single shared instance. All state lives in plain fields with no locking.
   */
  INSTANCE;

  //-----------------------------------
  //    Static
  //-----------------------------------
  private static final Logger logger = LoggerFactory.getLogger(RewardManager.class);

  //-----------------------------------
  //    Members
  //-----------------------------------
  private static final List<RewardSource> rewardSources = new ArrayList<RewardSource>();
  /**
   * The list does not check for duplicates. A listener added twice is notified twice, and it stays
   * referenced until it is removed.
   */
  private static List<RewardListener> listeners = new ArrayList<RewardListener>();

  private Set<Reward> rewardsForPickUp = new LinkedHashSet<Reward>();
  /**
   * The soft reference lets the lock-state cache be collected under memory pressure. getLockStates
   * rebuilds it when that happens.
   */
  private SoftReference<Map<Reward, LockState>> lockStates = null;

  /**
   * This starts as true so that the first synchronize computes lock states.
   */
  private boolean dirty = true;

  //-----------------------------------
  //    Static
  //-----------------------------------
  static {
    // static additions of reward sources
    rewardSources.add(MasterEffectSupplier.INSTANCE);
  }

  public static void addListener(RewardListener listener) {
    listeners.add(listener);
  }

  public static void removeListener(RewardListener listener) {
    listeners.remove(listener);
  }

  //-----------------------------------
  //    Public
  //-----------------------------------
  /**
   * Returns whether or not there is a reward available for pickup by the user.
   */
  public boolean hasRewardsForPickUp() {
    return !rewardsForPickUp.isEmpty();
  }

  /**
   * Called by listeners to pick up any rewards which have been unlocked
   */
  public Set<Reward> pickUpRewards() {
    // The queue is cleared before the pick-ups are stored. trackPickUps forces a resync, the stored
    // rewards then read as picked up, and only rewards not yet picked up, such as newly unlocked
    // ones, are queued again.
    Set<Reward> temp = new LinkedHashSet<Reward>(rewardsForPickUp);
    rewardsForPickUp.clear();
    trackPickUps(temp);
    notifyRewardsPickedUp();
    return temp;
  }

  /**
   * Called to force unlock all rewards
   */
  public void unlockAllRewards(boolean broadcastImmediately) {
    // Only rewards with rules are touched. Without broadcastImmediately, nothing is queued until a
    // later forced synchronize.
    Set<Reward> rewards = getRewardsWithRules();
    for (Reward reward : rewards) {
      // set the rules as true, the synchronization will pick up rewards
      Collection<RewardRule> rewardRules = reward.getRewardRules();
      for (RewardRule rewardRule : rewardRules) {
        rewardRule.forceUnlock();
      }
    }
    if (broadcastImmediately) {
      synchronize(true);
    }
  }

  /**
   * Called externally to sync the rewards with the available rewards. This should be called when
   * dirty is true and upon start
   */
  public void synchronize() {
    logger.debug("Synchronizing rewards.");

    // always poll if dirty is true, not just the first time
    if (dirty) {
      // This must run while dirty is still true so that getLockStates rebuilds the cache instead
      // of returning stale states. Clearing dirty first would break that.
      Set<Reward> rewardSet = getRewardsForPickUp();
      dirty = false;

      if (rewardSet == null || rewardSet.isEmpty()) {
        // no new rewards
      } else {
        // Listeners are told whenever at least one reward is unlocked but not picked up. Rewards
        // already queued are not duplicated in the set.
        rewardsForPickUp.addAll(rewardSet);
        notifyRewardsUnlocked();
      }
    }
  }

  /**
   * Forces a synchronization, notifies listeners if there are new rewards.
   */
  public void synchronize(boolean force) {
    // Passing false clears dirty, so synchronize(false) does nothing even if a change was pending.
    dirty = force;
    synchronize();
  }

  public void upgradeToDBVersion2() {
    Set<Reward> rewards = getRewardsWithRules();
    Set<Reward> unlockedRewards = new LinkedHashSet<Reward>();

    // Criteria only means pickedUp is false for every entry. If the cache is valid and dirty is
    // false, the cached states are returned instead.
    Map<Reward, LockState> lockStates = getLockStates(rewards, true);

    for (Map.Entry<Reward, LockState> entry : lockStates.entrySet()) {
      if (entry.getValue().unlocked) {
        unlockedRewards.add(entry.getKey());
      }
    }

    // Every reward whose rule is currently met is recorded as picked up, whatever the database
    // held before.
    trackPickUps(unlockedRewards);
  }

  public Set<Reward> getRewardsWithRules() {

    Set<Reward> rewardSet = new LinkedHashSet<Reward>();

    for (RewardSource rewardSource : rewardSources) {
      Collection<Reward> rewards = rewardSource.getRewards();

      for (Reward reward : rewards) {

        // if there are rules, we don't care about letting the container decide
        if (!reward.getRewardRules().isEmpty()) {
          rewardSet.add(reward);
        }
      }
    }

    return rewardSet;
  }

  //-----------------------------------
  //    Protected
  //-----------------------------------
  protected Set<Reward> getRewardsForPickUp() {
    Set<Reward> rewards = new LinkedHashSet<Reward>();
    // get the lock states of all rewards with rules
    Map<Reward, LockState> lockStates = getLockStates(getRewardsWithRules());

    // collect the rewards which are unlocked but not yet picked up
    for (Map.Entry<Reward, LockState> state : lockStates.entrySet()) {
      Reward reward = state.getKey();
      LockState lockState = state.getValue();
      if (lockState.unlocked && !lockState.pickedUp) {
        rewards.add(reward);
      }
    }

    return rewards;
  }

  protected Map<Reward, LockState> getLockStates(Collection<Reward> rewardSet) {
    return getLockStates(rewardSet, false);
  }

  /**
   * This method returns and caches the LockStates of the rewards
   */
  protected Map<Reward, LockState> getLockStates(Collection<Reward> rewardSet,
      boolean byCriteriaOnly) {
    Map<Reward, LockState> lockStates = null;
    if (this.lockStates != null) {
      lockStates = this.lockStates.get();
    }
    // The cache is rebuilt only when it is dirty or has been collected. Otherwise, rewardSet and
    // byCriteriaOnly are ignored and the earlier map is returned.
    if (dirty || lockStates == null) {
      lockStates = new LinkedHashMap<Reward, RewardManager.LockState>();
      this.lockStates = new SoftReference<Map<Reward, LockState>>(lockStates);
      for (Reward reward : rewardSet) {
        LockState lockState = null;
        if (byCriteriaOnly) {
          lockState = getLockStateByRuleOnly(reward);
        } else {
          lockState = getLockState(reward);
        }
        lockStates.put(reward, lockState);
        // As a side effect, each reward's unlocker and lock flag are reset on every rebuild.
        reward.setUnlocker(lockState.unlocker);
        // A reward stays locked until it is both unlocked and picked up. With byCriteriaOnly,
        // every reward ends up locked.
        reward.setRewardLocked(!lockState.unlocked || !lockState.pickedUp);
      }
    }
    return lockStates;
  }

  /**
   * This method determines the state of a reward.
   */
  protected LockState getLockState(Reward reward) {
    LockState state = getLockStateByRuleOnly(reward);

    // check the snaps database whether the reward was picked up
    boolean pickedUp = wasPickedUp(reward);
    state.pickedUp = pickedUp;

    return state;
  }

  protected LockState getLockStateByRuleOnly(Reward reward) {
    LockState state = null;
    // check if the reward's criteria are satisfied.
    Collection<RewardRule> rewardRules = reward.getRewardRules();

    // no rules means we can't lock it.
    if (rewardRules == null || rewardRules.isEmpty()) {
      // With no rules, the reward counts as unlocked and picked up, so it is never queued.
      state = new LockState(true, true, null);
    } else {
      for (RewardRule rewardRule : rewardRules) {
        // The first rule that passes wins and becomes the unlocker, and later rules are not
        // checked.
        if (rewardRule.canUnlock(reward)) {
          state = new LockState(true, false, rewardRule);
          break;
        }
      }
    }

    if (state == null) {
      state = new LockState(false, false, null);
    }
    return state;

  }

  protected boolean wasPickedUp(Reward reward) {
    boolean wasPickedUp = false;
    // The snaps database is checked out around the query and always checked back in from finally.
    SnapsManager.getInstance().getSnapsBO().checkOut(Host.getInstance().getAppContext());

    try {
      wasPickedUp = SnapsManager.getInstance().getSnapsBO().wasRewardPickedUp(reward);
    } catch (SnapsBO.SnapBOException e) {
      logger.error(String.format("Failed to query wether award was picked up %1$s.", reward));
      // A failed query counts as not picked up, so the reward can be queued again.
      return wasPickedUp;
    } finally {
      SnapsManager.getInstance().getSnapsBO().checkIn();
    }
    return wasPickedUp;
  }

  protected void trackPickUps(Set<Reward> rewards) {
    SnapsManager.getInstance().getSnapsBO().checkOut(Host.getInstance().getAppContext());

    try {
      SnapsManager.getInstance().getSnapsBO().trackRewardPickup(rewards);
    } catch (SnapsBO.SnapBOException e) {
      // A failed write is only logged. The forced synchronize below then still sees these rewards
      // as not picked up.
      logger.error(String.format("Failed to track %1$d rewards.", rewards.size()));
    } finally {
      SnapsManager.getInstance().getSnapsBO().checkIn();
    }

    // force a synch
    synchronize(true);
  }

  //-----------------------------------
  //    Protected - Listener notification
  //-----------------------------------
  protected void notifyRewardsUnlocked() {
    // Callbacks run during iteration, so a listener that adds or removes listeners here causes a
    // ConcurrentModificationException.
    for (RewardListener listener : listeners) {
      listener.onRewardsUnlocked();
    }
  }

  protected void notifyRewardsPickedUp() {
    for (RewardListener listener : listeners) {
      listener.onRewardsPickedUp();
    }
  }

  //-----------------------------------
  //    Inner / Nested Classes
  //-----------------------------------
  public interface RewardListener {

    void onRewardsUnlocked();

    void onRewardsPickedUp();
  }

  /**
   * unlocked means some rule is met, pickedUp means it was recorded in the snaps database, and
   * unlocker is the rule that matched or null.
   */
  public static class LockState {
    boolean unlocked;
    boolean pickedUp;
    RewardRule unlocker;

    LockState(boolean unlocked, boolean pickedUp, RewardRule unlocker) {
      this.unlocked = unlocked;
      this.pickedUp = pickedUp;
      this.unlocker = unlocker;
    }
  }



}
