/*
 * Drives the personalize screen through saving and then deleting a custom set. Styling the photo
 * with a filter and a vignette makes the set label appear, and its dialog saves the styling under
 * a name. The sets gallery then offers the set, and a fresh database adapter reads it back with
 * its two components. The same label reopens the dialog, whose delete button and confirmation
 * remove the set from both the gallery and the database.
 */
package com.bellazo.android.snapbucket.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.activity.PersonalizeActivity;
import com.bellazo.android.snapbucket.db.CustomSetDBAdapter;
import com.bellazo.android.snapbucket.supplier.EffectCategory;
import com.bellazo.android.snapbucket.supplier.SetRecord;
import com.bellazo.android.snapbucket.widget.EffectGallery;
import com.bellazo.android.snapbucket.widget.EffectSelector;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubdevice.AppHost;

/**
 * Save the styling as a custom set, find it among the sets and in what the next start reads, then
 * delete it.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomSetTest {

	@Test
	public void saveACustomSetThenDeleteIt() throws Exception {
		PersonalizeActivity personalize = StyleSnapTest.openPersonalize(AppHost.launch().get()).get();
		ImageView preview = personalize.findViewById(R.id.iv_img_preview);
		EffectSelector selector = personalize.findViewById(R.id.es_effects);
		View setLabel = personalize.findViewById(R.id.ll_set_label);
		// The label stays hidden while no effect is applied.
		assertEquals(View.GONE, setLabel.getVisibility());

		Bitmap photo = StyleSnapTest.shown(preview);
		StyleSnapTest.choose(selector, EffectCategory.FILTERS, 1);
		Bitmap filtered = StyleSnapTest.waitForNewPreview(preview, photo);
		StyleSnapTest.choose(selector, EffectCategory.VIGNETTES, 1);
		StyleSnapTest.waitForNewPreview(preview, filtered);
		// Effects from two categories form a combination the label can save.
		assertEquals(View.VISIBLE, setLabel.getVisibility());

		setLabel.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A new set has nothing to delete, and saving stays off until a name is typed.
		assertEquals(View.GONE, dialog.findViewById(R.id.b_delete).getVisibility());
		assertFalse(dialog.findViewById(R.id.b_save).isEnabled());
		((EditText) dialog.findViewById(R.id.et_name)).setText("Evening");
		dialog.findViewById(R.id.b_save).performClick();
		// Runs what the click queued on the main thread before the checks below.
		ShadowLooper.idleMainLooper();

		// Offered among the sets, and the label now edits it.
		assertEquals(List.of("Evening"), offeredCustomSets(selector));
		assertEquals(personalize.getString(R.string.stylize_set_edit, "Evening"),
				((TextView) personalize.findViewById(R.id.tv_set_label)).getText().toString());

		// What the app reads at its next start: a new process opens custom_sets.db afresh and
		// CustomSetSupplier.init loads getAll().
		SnapbucketApp.getInstance().getDatabase().close();
		for (SetRecord stored : new CustomSetDBAdapter(SnapbucketApp.getInstance()).open().getAll()) {
			assertEquals("Evening", stored.getName());
			assertEquals(2, stored.getSetId().getSetComponents().size());
		}
		// The loop above passes on an empty table, so this check proves the set was stored.
		assertFalse(new CustomSetDBAdapter(SnapbucketApp.getInstance()).getAll().isEmpty());

		// Delete it from the same dialog.
		setLabel.performClick();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.b_delete).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The confirmation's first button carries out the deletion.
		confirm.findViewById(com.bellazo.android.commons.R.id.btn_button1).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(offeredCustomSets(selector).isEmpty());
		assertTrue(new CustomSetDBAdapter(SnapbucketApp.getInstance()).getAll().isEmpty());
	}

	/** Names of the custom sets the gallery offers in the sets category. */
	private static List<String> offeredCustomSets(EffectSelector selector) {
		// Opening the sets category fills the gallery with set records, which the cast below
		// relies on.
		selector.getButton(EffectCategory.SETS).performClick();
		List<String> names = new ArrayList<>();
		EffectGallery gallery = selector.findViewById(R.id.effect_gallery);
		for (int p = 0; p < gallery.getAdapter().getCount(); p++) {
			// Only persisted records count, so any other sets the gallery shows are left out.
			if (((SetRecord) selector.getItem(p)).isPersisted()) {
				names.add(selector.getItem(p).getName());
			}
		}
		return names;
	}
}
