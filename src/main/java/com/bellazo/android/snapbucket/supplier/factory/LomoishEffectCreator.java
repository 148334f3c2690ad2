/*
 * Builds a two-step pipeline of per-channel RGB tone curves followed by a contrast boost. Each
 * create call empties the inherited pipeline list, adds the step creators in order and then lets
 * PipelineEffectCreator wrap the list in a PipelineEffect.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import android.graphics.Point;

import com.bellazo.android.commons.image.effects.Curve;
import com.bellazo.android.commons.image.effects.CurvesEffect;
import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.pb.FastCBEffect;

public class LomoishEffectCreator extends PipelineEffectCreator {
  
  @Override
public ImageEffect create(int width, int height) {
    // Without this clear, every call would append another copy of both steps to the same list.
    pipeline.clear();
    buildRGBCurves();
    buildCB();
    return super.create(width, height);
  }

  private void buildRGBCurves() {
    SimpleEffectCreator curvesMaker = new SimpleEffectCreator(CurvesEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        CurvesEffect curvesEffect = (CurvesEffect)super.create(width, height);

        // The points are read as input and output pairs, and every channel keeps its ends at 0 and
        // 255. For example, red pulls 86 down to 64 and lifts 193 to 212, while blue does the
        // opposite, lifting 49 to 77 and pulling 212 down to 191.
        Point[] r = {new Point(0, 0), new Point(86, 64), new Point(193, 212), new Point(255, 255)};
        Point[] g = {new Point(0, 0), new Point(77, 59), new Point(194, 217), new Point(255, 255)};
        Point[] b = {new Point(0, 0), new Point(49, 77), new Point(212, 191), new Point(255, 255)};

        Curve rCurve = Curve.fromPoints(r);
        Curve gCurve = Curve.fromPoints(g);
        Curve bCurve = Curve.fromPoints(b);

          // The array order is red, green, blue, matching the point sets above.
          curvesEffect.setCurves(new Curve[]{rCurve, gCurve, bCurve});
          return curvesEffect;
        }
      };

    pipeline.add(curvesMaker);
  }

  private void buildCB() {
    SimpleEffectCreator cbMaker = new SimpleEffectCreator(FastCBEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        FastCBEffect cbEffect = (FastCBEffect)super.create(width, height);
        // Only contrast is set here, so brightness keeps the effect's default.
        cbEffect.setContrast(1.25f);
        return cbEffect;
      }
    };

    pipeline.add(cbMaker);
  }
}
