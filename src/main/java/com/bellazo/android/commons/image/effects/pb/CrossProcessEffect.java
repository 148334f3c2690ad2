/*
 * Builds a fixed cross-process look from the inherited curves effect by setting one tone curve per
 * channel, passed in red, green, blue order.
 */
package com.bellazo.android.commons.image.effects.pb;

import android.graphics.Point;

import com.bellazo.android.commons.image.effects.Curve;
import com.bellazo.android.commons.image.effects.CurvesEffect;

public class CrossProcessEffect extends CurvesEffect {
	
	public CrossProcessEffect() {
		super();
		// Red control points pull darker values down (84 to 62) and push lighter ones up (159 to
		// 190).
		Point[] redPoints = new Point[] { new Point(0, 0), new Point(84, 62), new Point(159, 190), new Point(193, 253), new Point(255, 255) };
		Point[] greenPoints = new Point[] { new Point(0, 0), new Point(64, 71), new Point(169, 222), new Point(255, 255) };
		// Blue has only end points, raising blue black to 32 and lowering blue white to 210.
		Point[] bluePoints = new Point[] { new Point(0, 32), new Point(255, 210) };
		// build curves from control points
		Curve redCurve = Curve.fromPoints(redPoints);
		Curve greenCurve = Curve.fromPoints(greenPoints);
		Curve blueCurve = Curve.fromPoints(bluePoints);
		// apply curves
		setCurves(new Curve[]{redCurve, greenCurve, blueCurve});
	}

}
