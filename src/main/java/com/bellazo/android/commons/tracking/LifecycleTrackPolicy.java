/*
 * Holds three flags read by FlurryTracking's start and stop methods: start a session on start, end
 * it on stop, and log a page view on start. The fields are set only in the constructor.
 */
package com.bellazo.android.commons.tracking;

public class LifecycleTrackPolicy {
  public static final LifecycleTrackPolicy DefaultPolicy = new LifecycleTrackPolicy(true, true, true);
  public static final LifecycleTrackPolicy DisabledPolicy = new LifecycleTrackPolicy(false, false, false);
  /**
   * Opens and closes sessions but logs no page view.
   */
  public static final LifecycleTrackPolicy ServicePolicy = new LifecycleTrackPolicy(true, true, false);
  
  private boolean startSessionAutomatically;
  private boolean endSessionAutomatically;
  private boolean trackPageViewOnStart;
  
  public LifecycleTrackPolicy(boolean startSessionAutomatically, boolean endSessionAutomatically, boolean trackPageViewOnStart) {
    this.startSessionAutomatically = startSessionAutomatically;
    this.endSessionAutomatically = endSessionAutomatically;
    this.trackPageViewOnStart = trackPageViewOnStart;
  }
  
  public boolean getStartSessionAutomatically() {
    return startSessionAutomatically;
  }
  
  public boolean getTrackPageViewOnStart() {
    return trackPageViewOnStart;
  }
  
  public boolean getEndSessionAutomatically() {
    return endSessionAutomatically;
  }
}
