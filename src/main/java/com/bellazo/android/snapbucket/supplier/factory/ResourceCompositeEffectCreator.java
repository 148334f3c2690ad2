/*
 * Holds the image sources for a ResourceCompositeEffect, given either as Uris or as integer
 * resource ids, and either as one general set or as a landscape and portrait pair. Each create
 * call builds a new effect sized to the requested width and height and hands it these sources.
 * Each constructor fills only one group of fields and leaves the others null.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import android.net.Uri;

import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.pb.ResourceCompositeEffect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceCompositeEffectCreator implements EffectCreator {
  private static final Logger logger = LoggerFactory.getLogger(ResourceCompositeEffectCreator.class);

  private Uri[] resourceUris;
  private int[] resourceIds;
  private Uri[] landscapeResourceUris;
  private Uri[] portraitResourceUris;
  private int[] landscapeResourceIds;
  private int[] portraitResourceIds;

  public ResourceCompositeEffectCreator(Uri[] resourceUris) {
    this.resourceUris = resourceUris;
  }

  public ResourceCompositeEffectCreator(int[] resourceIds) {
    this.resourceIds = resourceIds;
  }

  /**
   * A single source is wrapped in a one-element array, so create only ever deals with arrays.
   */
  public ResourceCompositeEffectCreator(Uri resourceUri) {
    this(new Uri[] {resourceUri});
  }

  public ResourceCompositeEffectCreator(int resourceId) {
    this(new int[] {resourceId});
  }

  /**
   * These pair constructors leave the general resourceUris and resourceIds fields null.
   */
  public ResourceCompositeEffectCreator(Uri[] landscapeResourceUris, Uri[] portraitResourceUris) {
    this.landscapeResourceUris = landscapeResourceUris;
    this.portraitResourceUris = portraitResourceUris;
  }

  public ResourceCompositeEffectCreator(int[] landscapeResourceIds, int[] portraitResourceIds) {
    this.landscapeResourceIds = landscapeResourceIds;
    this.portraitResourceIds = portraitResourceIds;
  }

  public ResourceCompositeEffectCreator(Uri landscapeResourceUri, Uri portraitResourceUri) {
    this.landscapeResourceUris = new Uri[] {landscapeResourceUri};
    this.portraitResourceUris = new Uri[] {portraitResourceUri};
  }

  public ResourceCompositeEffectCreator(int landscapeResourceId, int portraitResourceId) {
    this.landscapeResourceIds = new int[] {landscapeResourceId};
    this.portraitResourceIds = new int[] {portraitResourceId};
  }

  /**
   * Every effect this creator makes receives the same array references held in its fields.
   */
  public ImageEffect create(int width, int height) {
    ResourceCompositeEffect effect = new ResourceCompositeEffect();
    effect.setSize(width, height);
    // Uris take precedence in each group. When the Uri array is null, the id array is passed even
    // if it is also null. For example, the single-Uri constructor leads to setResourceUris,
    // setLandscapeResourceIds(null) and setPortraitResourceIds(null).
    if (resourceUris != null) {
      effect.setResourceUris(resourceUris);
    } else {
      effect.setResourceIds(resourceIds);
    }
    if (landscapeResourceUris != null) {
      effect.setLandscapeResourceUris(landscapeResourceUris);
    } else {
      effect.setLandscapeResourceIds(landscapeResourceIds);
    }
    if (portraitResourceUris != null) {
      effect.setPortraitResourceUris(portraitResourceUris);
    } else {
      effect.setPortraitResourceIds(portraitResourceIds);
    }
    return effect;
  }
}
