package com.bellazo.android.snapbucket.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bellazo.android.commons.image.effects.ImageEffect;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every set the app offers, found and applied the way ProcessEffectTask2 does it, on a small photo.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectSetsTest {

	/** A 64x48 photo with colour ramps across and down, so every step has something to change. */
	static Bitmap photo() {
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				photo.setPixel(x, y, Color.argb(255, x * 4, y * 5, 255 - (x + y) * 2));
			}
		}
		return photo;
	}

	@Test
	public void everySetChangesThePhotoAndNoneKeepsIt() {
		// SnapbucketApp.onCreate has initialised the master supplier, as at the app's start.
		Map<EffectId, EffectRecord> sets = MasterEffectSupplier.INSTANCE.getSupply().getReadOnlyCopy(EffectCategory.SETS);
		assertEquals(19, sets.size()); // 18 built-in sets and "none"

		for (EffectId id : sets.keySet()) {
			SetRecord setRecord = MasterEffectSupplier.INSTANCE.findSet((SetId) id);
			Bitmap source = photo();
			Bitmap input = source.copy(Bitmap.Config.ARGB_8888, false);

			ImageEffect effect = setRecord.getEffectCreator().create(source.getWidth(), source.getHeight());
			Bitmap result = effect.applyEffect(source);

			String name = id.getName();
			assertFalse(name, result.isRecycled());
			if (MasterEffectSupplier.INSTANCE.isNonEffect(id)) {
				assertSame(name, source, result);
				assertTrue(name, result.sameAs(input));
			} else {
				assertFalse(name + " left the photo unchanged", result.sameAs(input));
			}
		}

		// The 70s set frames a photo of camera size: the result is the 600x600 instant frame with
		// the photo in its window (14,10)-(376,311).
		Bitmap camera = Bitmap.createScaledBitmap(photo(), 640, 480, true);
		Bitmap framed = MasterEffectSupplier.INSTANCE.findSetByName("70s").getEffectCreator().create(640, 480).applyEffect(camera);
		assertEquals(600, framed.getWidth());
		assertEquals(600, framed.getHeight());
		int frame = framed.getPixel(300, 450);
		assertEquals(frame, framed.getPixel(377, 160));
		assertEquals(frame, framed.getPixel(195, 9));
		assertNotEquals(frame, framed.getPixel(375, 160));
		assertNotEquals(frame, framed.getPixel(195, 10));
	}
}
