package com.bellazo.android.snapbucket.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.activity.AchievementsActivity;
import com.bellazo.android.snapbucket.activity.PersonalizeActivity;
import com.bellazo.android.snapbucket.supplier.EffectCategory;
import com.bellazo.android.snapbucket.widget.EffectSelector;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubdevice.AppHost;

/**
 * Achievements from the capture screen's menu list the rewards by category with their progress;
 * saving a set from the personalize screen's set dialog earns the set reward, the reward dialog
 * shows it, and the effect is then offered on the personalize screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

	@Test
	public void savingASetEarnsItsReward() throws Exception {
		ActivityController<? extends Activity> launcher = AppHost.launch();
		Activity capture = launcher.get();
		assertTrue(Shadows.shadowOf(capture).clickMenuItem(R.id.menu_achievements));
		Intent next = Shadows.shadowOf(capture).getNextStartedActivity();
		ActivityController<AchievementsActivity> shown = Robolectric.buildActivity(AchievementsActivity.class, next).setup();
		launcher.pause().stop(); // covered by the new screen
		FragmentActivity achievements = shown.get();
		ListView list = (ListView) achievements.findViewById(R.id.lv_achievements);
		assertEquals(1 + EffectCategory.values().length, list.getAdapter().getCount());
		assertTrue(rows(list).contains("Bokeh stars: 1 more sets to save"));
		assertTrue(rows(list).contains("Blue tint: 1 more snaps to upload"));

		// Back on the capture screen, a photo styled with two effects is saved as a set from the set dialog.
		shown.pause().stop().destroy();
		launcher.restart().resume();
		PersonalizeActivity personalize = StyleSnapTest.openPersonalize(capture).get();
		launcher.pause().stop();
		EffectSelector selector = (EffectSelector) personalize.findViewById(R.id.es_effects);
		ImageView preview = personalize.findViewById(R.id.iv_img_preview);
		Bitmap photo = StyleSnapTest.shown(preview);
		StyleSnapTest.choose(selector, EffectCategory.FILTERS, 1);
		Bitmap filtered = StyleSnapTest.waitForNewPreview(preview, photo);
		StyleSnapTest.choose(selector, EffectCategory.VIGNETTES, 1);
		StyleSnapTest.waitForNewPreview(preview, filtered);
		personalize.findViewById(R.id.ll_set_label).performClick();
		Dialog set = ShadowDialog.getLatestDialog();
		((EditText) set.findViewById(R.id.et_name)).setText("Evening");
		set.findViewById(R.id.b_save).performClick();
		// The reward dialog shows over the screen (the restyled preview's progress dialog after it).
		Dialog reward = ShadowDialog.getShownDialogs().stream()
				.filter(d -> d.findViewById(R.id.tv_unlocked_message) != null).findFirst().get();
		assertTrue(reward.isShowing());
		assertEquals("Unlock Bokeh stars", text(reward, R.id.tv_unlocked_message));
		assertEquals("Save your 1st set", text(reward, R.id.tv_reward_reason));
		reward.findViewById(R.id.btn_close).performClick();

		achievements = Robolectric.buildActivity(AchievementsActivity.class, next).setup().get();
		assertTrue(rows((ListView) achievements.findViewById(R.id.lv_achievements)).contains("Bokeh stars: Unlocked"));

		// The personalize screen now offers the effect.
		selector.getButton(EffectCategory.EFFECTS).performClick();
		List<String> offered = new ArrayList<String>();
		int count = ((AdapterView<?>) selector.findViewById(R.id.effect_gallery)).getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			offered.add(selector.getItem(i).getName());
		}
		assertTrue(offered.toString(), offered.contains("Bokeh stars"));
		assertTrue(offered.toString(), !offered.contains("Bokeh hearts"));
	}

	/** "title: progress" of every reward row of the list. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View category = (View) list.getAdapter().getItem(i);
			ViewGroup achievements = (ViewGroup) category.findViewById(R.id.ll_category_achievements);
			for (int j = 0; achievements != null && j < achievements.getChildCount(); j++) {
				View row = achievements.getChildAt(j);
				if (row.findViewById(R.id.tv_title) != null) {
					rows.add(text(row, R.id.tv_title) + ": " + text(row, R.id.tv_progress));
				}
			}
		}
		return rows;
	}

	private static String text(Object parent, int id) {
		View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
