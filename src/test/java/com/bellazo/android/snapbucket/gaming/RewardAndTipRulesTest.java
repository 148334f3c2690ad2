package com.bellazo.android.snapbucket.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bellazo.android.commons.motd.MOTDManager;
import com.bellazo.android.commons.motd.MOTDStatus;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.supplier.EffectRecord;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reward rules count the actions the app reports (uploads, friends invited, completed tags)
 * and unlock their rewards at the threshold; a tip whose end date has passed is not shown.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardAndTipRulesTest {

	@Test
	public void rulesUnlockTheirRewardsAtTheirThresholds() {
		Snap snap = new Snap();
		snap.id = 3;
		SnapbucketPreferenceManager.setRewardReferencePoint(3);
		UploadRewardRule.uploadCompleted(snap); // taken before the reference point: not counted
		UploadRewardRule.uploadCompleted(null);
		assertFalse(RewardManager.INSTANCE.hasRewardsForPickUp());

		snap.id = 4;
		UploadRewardRule.uploadCompleted(snap);
		assertEquals("[Blue tint, Purple lights, Sky]", pickUp());
		UploadRewardRule.uploadCompleted(snap);
		UploadRewardRule.uploadCompleted(snap);
		assertEquals("[Toy cam, Toy camera]", pickUp());

		InviteFriendsRewardRule.inviteFriendsCompleted(3);
		assertFalse(RewardManager.INSTANCE.hasRewardsForPickUp());
		InviteFriendsRewardRule.inviteFriendsCompleted(2);
		assertEquals("[Poster, Posterize]", pickUp());

		CompleteTagRewardRule.completedTagging(snap);
		assertEquals("[Sunlight]", pickUp());
		// Picked up rewards are not offered again.
		RewardManager.INSTANCE.synchronize(true);
		assertFalse(RewardManager.INSTANCE.hasRewardsForPickUp());
	}

	@Test
	public void expiredTipIsNotShown() {
		// A tip stored by an earlier check whose end date has passed since.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SnapbucketApp.getInstance());
		prefs.edit().putInt(MOTDManager.PREF_MOTD_ID, 2).putString(MOTDManager.PREF_MOTD_TEXT, "Old news")
				.putLong(MOTDManager.PREF_MOTD_EXPIRATION, System.currentTimeMillis() - 1000)
				.putBoolean(MOTDManager.PREF_MOTD_SHOWN, false).commit();
		MOTDManager motd = MOTDManager.getInstance();
		assertEquals(MOTDStatus.NoMessage, motd.getStatus());
		assertNull(motd.getLatestMOTD(true));
		assertNull(motd.createMOTDDialog(null, null, 1000004));
	}

	private static String pickUp() {
		Set<String> names = new TreeSet<String>();
		for (Reward reward : RewardManager.INSTANCE.pickUpRewards()) {
			names.add(((EffectRecord) reward).getName());
		}
		return names.toString();
	}
}
