/*
 * Checks the pixel rules of the image effects on small bitmaps made in the tests. Across the
 * 256-wide grey ramp, a pixel's index equals its input level, so each output pixel reads off the
 * effect's transfer function. Curves, levels, posterize and a constant-blend gradient are checked
 * at chosen levels. Negative, Sobel and outline are checked on whole images. Each listed effect,
 * plain or built by a creator, must throw EffectCancelledException when it is cancelled before it
 * runs.
 */
package com.bellazo.android.commons.image.effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import com.bellazo.android.commons.image.effects.pb.NegativeEffect;
import com.bellazo.android.commons.image.effects.pb.OutlineEffect;
import com.bellazo.android.commons.image.effects.pb.SobelEdgeEffect;
import com.bellazo.android.snapbucket.supplier.factory.HopePosterEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.LomoishEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.NegativeEffectCreator;
import com.bellazo.imgproc.ColorUtils;
import com.bellazo.imgproc.Gradient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the app's effects rest on, on bitmaps made here.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectRulesTest {

	/** A 256x1 grey ramp: pixel i has red, green and blue i. */
	private static Bitmap greyRamp() {
		Bitmap ramp = Bitmap.createBitmap(256, 1, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 256; i++) {
			ramp.setPixel(i, 0, Color.rgb(i, i, i));
		}
		return ramp;
	}

	private static int[] pixels(Bitmap bitmap) {
		int[] p = new int[bitmap.getWidth() * bitmap.getHeight()];
		// The stride equals the width, so rows are packed and the index is y * width + x; on the
		// ramp this is the grey level.
		bitmap.getPixels(p, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return p;
	}

	@Test
	public void curvePassesThroughKnotsRunsBetweenThemAndHoldsPastTheEnds() {
		CurvesEffect effect = new CurvesEffect();
		// Below 30 and above 207 the end knots hold, so out[0] must be 10 and out[255] must be
		// 240.
		Curve red = Curve.fromPoints(new Point[] { new Point(30, 10), new Point(100, 150), new Point(207, 240) });
		Curve blue = Curve.fromPoints(new Point[] { new Point(0, 32), new Point(255, 210) });
		// The slots are red, green, blue in order, as the channel assertions below read them.
		effect.setCurves(new Curve[] { red, new Curve(), blue });
		int[] out = pixels(effect.applyEffect(greyRamp()));

		assertEquals(10, Color.red(out[30]));
		assertEquals(150, Color.red(out[100]));
		assertEquals(240, Color.red(out[207]));
		assertEquals(10, Color.red(out[0]));
		assertEquals(240, Color.red(out[255]));
		// The loop starts at 31 so that out[i - 1] stays inside the span between knots.
		for (int i = 31; i < 207; i++) {
			assertTrue("rises at " + i, Color.red(out[i]) >= Color.red(out[i - 1]));
		}
		assertTrue(Color.red(out[65]) > 10 && Color.red(out[65]) < 150);
		// Green keeps its level; two knots give a straight line.
		assertEquals(77, Color.green(out[77]));
		// The line from (0, 32) to (255, 210) at 128 gives 32 + round(89.35) = 121.
		assertEquals(32 + Math.round(128 * 178 / 255f), Color.blue(out[128]));
		assertEquals(255, Color.alpha(out[128]));
	}

	@Test
	public void levelsStretchTheInputRangeOverTheOutputRange() {
		LevelsEffect effect = new LevelsEffect();
		effect.setLowLevel(0.0f);
		effect.setHighLevel(0.5f);
		effect.setLowOutputLevel(0.2f);
		effect.setHighOutputLevel(1.0f);
		int[] out = pixels(effect.applyEffect(greyRamp()));

		// Input 0..0.5 maps onto 0.2..1.0: black becomes 0.2 * 255 = 51, and 64 becomes round(51 +
		// 204 * 0.502) = 153. From 128 up, the input is past 127.5 and clamps to 255.
		assertEquals(51, Color.red(out[0]));
		assertEquals(Math.round(51 + 204 * (64 / 127.5f)), Color.green(out[64]));
		assertEquals(255, Color.blue(out[128]));
		assertEquals(255, Color.red(out[255]));
	}

	@Test
	public void posterizeCutsFiveEqualBands() {
		PosterizeEffect effect = new PosterizeEffect();
		effect.setNumLevels(5);
		int[] out = pixels(effect.applyEffect(greyRamp()));

		// The band is i * 5 / 256 rounded down, so 51 gives 0.996 and 52 gives 1.016. Output
		// levels are 255/4 apart and cut down: 63.75 gives 63 and 191.25 gives 191.
		int[] at = { 0, 51, 52, 102, 103, 153, 154, 204, 205, 255 };
		int[] level = { 0, 0, 63, 63, 127, 127, 191, 191, 255, 255 };
		for (int k = 0; k < at.length; k++) {
			assertEquals("level of " + at[k], level[k], Color.red(out[at[k]]));
		}
	}

	@Test
	public void warholGradientGivesEachSpanItsLeftKnotColour() {
		int[] colors = { Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.WHITE };
		LookupEffect effect = new LookupEffect();
		// Type 80 is Gradient's CONSTANT blend, so each span keeps its left knot's colour: 55 is
		// still black, while 56 and 105 are red.
		effect.setColormap(new Gradient(new int[] { 0, 56, 106, 160, 205, 255 }, colors, new byte[] { 80, 80, 80, 80, 80, 80 }));
		int[] out = pixels(effect.applyEffect(greyRamp()));

		assertEquals(Color.BLACK, out[55]);
		assertEquals(Color.RED, out[56]);
		assertEquals(Color.RED, out[105]);
		assertEquals(Color.GREEN, out[106]);
		assertEquals(Color.BLUE, out[204]);
		assertEquals(Color.WHITE, out[255]);
	}

	@Test
	public void negativeTwiceGivesTheInput() {
		Bitmap photo = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 128; i++) {
			// Channels vary per pixel so the double inversion is checked on many values; pixel 0
			// is (0, 255, 0).
			photo.setPixel(i % 16, i / 16, Color.rgb(i * 2, 255 - i, (i * 37) % 256));
		}
		int[] input = pixels(photo);

		Bitmap once = new NegativeEffectCreator().create(16, 8).applyEffect(photo);
		int[] negative = pixels(once);
		// Each colour channel becomes 255 minus itself and alpha stays 255, so (0, 255, 0) becomes
		// (255, 0, 255).
		assertEquals(ColorUtils.toARGB(255, 255, 0, 255), negative[0]); // from (0, 255, 0)
		Bitmap twice = new NegativeEffectCreator().create(16, 8).applyEffect(once);
		// Inverting twice must give back every pixel exactly.
		assertArrayEquals(input, pixels(twice));
	}

	@Test
	public void sobelOfAFlatImageIsBlack() {
		Bitmap flat = Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888);
		// With one colour everywhere there is no gradient anywhere, so every Sobel output must be
		// opaque black.
		flat.eraseColor(Color.rgb(200, 120, 40));
		for (int p : pixels(new SobelEdgeEffect().applyEffect(flat))) {
			assertEquals(Color.BLACK, p);
		}
		// The outline of a flat image is white: the inverted edges.
		flat = Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888);
		flat.eraseColor(Color.rgb(200, 120, 40));
		Bitmap outline = new OutlineEffect().applyEffect(flat);
		assertEquals(Color.WHITE, outline.getPixel(5, 5));
		// A vertical step from black to white gives a bright edge along it.
		Bitmap step = Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888);
		step.eraseColor(Color.BLACK);
		// Columns 6 to 11 are white and 0 to 5 are black, so the step lies between columns 5 and
		// 6.
		for (int x = 6; x < 12; x++) {
			for (int y = 0; y < 9; y++) {
				step.setPixel(x, y, Color.WHITE);
			}
		}
		Bitmap edges = new SobelEdgeEffect().applyEffect(step);
		// Column 6 touches the step and gets a full-strength edge; column 2 is far from it and
		// stays black.
		assertEquals(Color.WHITE, edges.getPixel(6, 4));
		assertEquals(Color.BLACK, edges.getPixel(2, 4));
	}

	@Test
	public void cancellingStopsAnEffectWithEffectCancelledException() {
		VariableBlurEffect blur = new VariableBlurEffect();
		Bitmap mask = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		mask.eraseColor(Color.WHITE);
		blur.setBlurMask(mask);
		ImageEffect[] effects = {
				new NegativeEffect(), new SobelEdgeEffect(), new PosterizeEffect(), new CurvesEffect(), blur,
				// sets of steps, as the app's creators build them
				new LomoishEffectCreator().create(8, 8), new HopePosterEffectCreator().create(8, 8) };
		for (ImageEffect effect : effects) {
			Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
			photo.eraseColor(Color.rgb(10, 100, 200));
			// The cancel flag is set before applyEffect is called, so each effect, the chained
			// ones included, must throw instead of returning a bitmap.
			effect.cancel();
			try {
				effect.applyEffect(photo);
				// This line is reached only if applyEffect returned normally.
				fail(effect.getClass().getSimpleName() + " ran to the end");
			} catch (EffectCancelledException expected) {
				// stopped before doing any work
			}
		}
	}
}
