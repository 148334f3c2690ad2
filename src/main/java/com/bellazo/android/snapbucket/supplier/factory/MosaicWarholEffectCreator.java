/*
 * Builds a four-step pipeline: grayscale, five-level posterize, a levels stretch, and then a
 * mosaic that colors the result through a 2 by 2 grid of Warhol tiles, each with its own palette.
 * As in the other pipeline creators, create empties the inherited list, refills it with step
 * creators and lets PipelineEffectCreator wrap it. PipelineEffect calls each step creator whenever
 * the pipeline runs, so the palettes, tiles and tile array are new objects on every run.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.LevelsEffect;
import com.bellazo.android.commons.image.effects.PosterizeEffect;
import com.bellazo.android.commons.image.effects.pb.GrayscaleEffect;
import com.bellazo.android.commons.image.effects.pb.MosaicWarholEffect;
import com.bellazo.imgproc.ColorUtils;

public class MosaicWarholEffectCreator extends PipelineEffectCreator {

  @Override
public ImageEffect create(int width, int height) {
    // The order matters, because posterize and levels work on the gray output, and the tiles then
    // color that reduced image.
    pipeline.clear();
    buildGrayscale();
    buildPosterize();
    buildLevels();
    buildMosaicWarhol();
    return super.create(width, height);
  }

  private void buildGrayscale() {
    SimpleEffectCreator grayScaleCreator = new SimpleEffectCreator(GrayscaleEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        // The grayscale step keeps all of the effect's default settings.
        GrayscaleEffect effect = (GrayscaleEffect)super.create(width, height);
        return effect;
      }
    };
    pipeline.add(grayScaleCreator);
  }

  private void buildPosterize() {
    SimpleEffectCreator posterCreator = new SimpleEffectCreator(PosterizeEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        PosterizeEffect effect = (PosterizeEffect)super.create(width, height);
        // Five levels leave at most five distinct tones for the tile palettes to map.
        effect.setNumLevels(5);
        return effect;
      }
    };
    pipeline.add(posterCreator);
  }

  private void buildLevels() {
    SimpleEffectCreator levelsCreator = new SimpleEffectCreator(LevelsEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        LevelsEffect effect = (LevelsEffect)super.create(width, height);
        effect.setLowLevel(0.0f);
        // Input from 0 to 0.7578125 is stretched over the full output range of 0 to 1. With a
        // linear stretch, an input of about 0.38 comes out near 0.5, and anything at or above
        // 0.7578125 comes out as 1.
        effect.setHighLevel(0.7578125f);
        effect.setLowOutputLevel(0);
        effect.setHighOutputLevel(1.0f);
        return effect;
      }
    };
    pipeline.add(levelsCreator);
  }

  private void buildMosaicWarhol() {
    SimpleEffectCreator mosaicWarholCreator = new SimpleEffectCreator(MosaicWarholEffect.class) {
      @Override
    public ImageEffect create(int width, int height) {
        // These are the same knots and type codes that HopePosterEffectCreator uses, and each
        // palette below needs one color per knot.
        int[] xKnots = new int[] {0, 56, 106, 160, 205, 255};
        byte[] types = new byte[] {80, 80, 80, 80, 80, 80};
        // Each palette repeats its fifth color as its sixth, as the hope poster palette does.
        int[] lime = new int[] {
          ColorUtils.toARGB(255, 155, 0, 88),
          ColorUtils.toARGB(255, 249, 0, 15),
          ColorUtils.toARGB(255, 249, 113, 0),
          ColorUtils.toARGB(255, 0, 175, 181),
          ColorUtils.toARGB(255, 250, 233, 0),
          ColorUtils.toARGB(255, 250, 233, 0)
        };
        int[] blue = new int[] {
          ColorUtils.toARGB(255, 57, 41, 41),
          ColorUtils.toARGB(255, 75, 51, 51),
          ColorUtils.toARGB(255, 120, 61, 43),
          ColorUtils.toARGB(255, 66, 158, 155),
          ColorUtils.toARGB(255, 224, 201, 193),
          ColorUtils.toARGB(255, 224, 201, 193)
        };
        int[] green = new int[] {
          ColorUtils.toARGB(255, 24, 44, 35),
          ColorUtils.toARGB(255, 139, 51, 50),
          ColorUtils.toARGB(255, 99, 126, 121),
          ColorUtils.toARGB(255, 206, 205, 184),
          ColorUtils.toARGB(255, 212, 210, 164),
          ColorUtils.toARGB(255, 212, 210, 164)
        };
        int[] pink = new int[] {
          ColorUtils.toARGB(255, 95, 5, 31),
          ColorUtils.toARGB(255, 244, 0, 52),
          ColorUtils.toARGB(255, 117, 186, 168),
          ColorUtils.toARGB(255, 243, 130, 100),
          ColorUtils.toARGB(255, 242, 204, 103),
          ColorUtils.toARGB(255, 242, 204, 103)
        };

        // All four tiles share the same xKnots and types arrays and differ only in their colors.
        MosaicWarholEffect.WarholTile limeTile = new MosaicWarholEffect.WarholTile(xKnots, lime, types);
        MosaicWarholEffect.WarholTile blueTile = new MosaicWarholEffect.WarholTile(xKnots, blue, types);
        MosaicWarholEffect.WarholTile pinkTile = new MosaicWarholEffect.WarholTile(xKnots, pink, types);
        MosaicWarholEffect.WarholTile greenTile = new MosaicWarholEffect.WarholTile(xKnots, green, types);

        // The superclass instantiates MosaicWarholEffect for the requested size, and the grid and
        // tiles are then set on that instance.
        MosaicWarholEffect effect = (MosaicWarholEffect)super.create(width, height);

        // Two rows by two columns gives four cells, matching the four tiles passed below.
        effect.setRows((short)2);
        effect.setColumns((short)2);

        // The tiles are listed as lime, blue, green, pink, so pink comes last even though it was
        // built third.
        MosaicWarholEffect.WarholTile[] tiles = new MosaicWarholEffect.WarholTile[] {
          limeTile,
          blueTile,
          greenTile,
          pinkTile
        };
        effect.setWarholTiles(tiles);
        return effect;
      }
    };
    pipeline.add(mosaicWarholCreator);
  }
}
