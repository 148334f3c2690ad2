/*
 * Gives the Warhol effect creator a fixed palette: six knot positions from 0 to 255, six opaque
 * ARGB colors and six type codes, passed in that order to the superclass constructor.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import com.bellazo.imgproc.ColorUtils;

/**
 * Hope poster is just a warhol with its own palette
 */
public class HopePosterEffectCreator extends WarholEffectCreator {
  private static final int[] xKnots = new int[] {
    0, 56, 106, 160, 205, 255
  };
  /**
   * There is one color per knot in xKnots, and the fifth and sixth colors are equal.
   */
  private static final int[] colors = new int[] {
    ColorUtils.toARGB(255, 10, 42, 63),
    ColorUtils.toARGB(255, 219, 21, 34),
    ColorUtils.toARGB(255, 185, 204, 184),
    ColorUtils.toARGB(255, 101, 147, 160),
    ColorUtils.toARGB(255, 255, 239, 167),
    ColorUtils.toARGB(255, 255, 239, 167)
  };
  private static final byte[] types = new byte[] {
    80, 80, 80, 80, 80, 80
  };

  public HopePosterEffectCreator() {
    super(xKnots, colors, types);
  }
}
