package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.gaming.SaveSetRewardRule;
import com.bellazo.android.snapbucket.service.ImageProcessingService;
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
import org.robolectric.shadows.ShadowLooper;

import stubdevice.AppHost;

/**
 * Achievements from the capture screen's menu list the rewards by category with their progress;
 * saving a set (what the personalize screen reports on each save) earns the set reward, the
 * reward dialog shows it, and the effect is then offered on the personalize screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

	@Test
	public void savingASetEarnsItsReward() throws Exception {
		ActivityController<? extends Activity> launcher = AppHost.launch();
		Activity capture = launcher.get();
		assertTrue(Shadows.shadowOf(capture).clickMenuItem(R.id.menu_achievements));
		Intent next = Shadows.shadowOf(capture).getNextStartedActivity();
		FragmentActivity achievements = Robolectric.buildActivity(AchievementsActivity.class, next).setup().get();
		launcher.pause().stop(); // covered by the new screen
		ListView list = (ListView) achievements.findViewById(R.id.lv_achievements);
		assertEquals(1 + EffectCategory.values().length, list.getAdapter().getCount());
		assertTrue(rows(list).contains("Bokeh stars: 1 more sets to save"));
		assertTrue(rows(list).contains("Blue tint: 1 more snaps to upload"));

		SaveSetRewardRule.setSaved();
		ShadowLooper.idleMainLooper();
		Dialog reward = ((DialogFragment) achievements.getSupportFragmentManager().findFragmentByTag("1000005")).getDialog();
		assertTrue(reward.isShowing());
		assertEquals("Unlock Bokeh stars", text(reward, R.id.tv_unlocked_message));
		assertEquals("Save your 1st set", text(reward, R.id.tv_reward_reason));
		reward.findViewById(R.id.btn_close).performClick();

		achievements = Robolectric.buildActivity(AchievementsActivity.class, next).setup().get();
		assertTrue(rows((ListView) achievements.findViewById(R.id.lv_achievements)).contains("Bokeh stars: Unlocked"));
		launcher.restart().resume(); // back to the capture screen

		// The personalize screen, opened with a new picture, now offers the effect.
		Intent service = ImageProcessingService.createIntent(capture);
		Shadows.shadowOf(capture.getApplication()).setComponentNameAndServiceForBindService(service.getComponent(),
				Robolectric.buildService(ImageProcessingService.class, service).create().get().onBind(service));
		AppHost.createSurface((SurfaceView) capture.findViewById(R.id.sv_camera));
		final View shutter = capture.findViewById(R.id.b_capture);
		AppHost.waitFor(shutter::isEnabled);
		shutter.performClick();
		AppHost.waitFor(() -> Shadows.shadowOf(capture).peekNextStartedActivity() != null);
		Activity personalize = Robolectric.buildActivity(PersonalizeActivity.class,
				Shadows.shadowOf(capture).getNextStartedActivity()).setup().get();
		EffectSelector selector = (EffectSelector) personalize.findViewById(R.id.es_effects);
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
