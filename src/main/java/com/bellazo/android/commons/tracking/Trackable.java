package com.bellazo.android.commons.tracking;

/**
 * <p>Interface defining an object that should be tracked.</p>
 * 
 * <p>An implementing object must also add the following lines to it's onStart/onStop:</p>
 * 
 * onStart:
 *   <code>FlurryTracking.onStartEvent(this);</code>
 * 
 * onStop:
 *   <code>FlurryTracking.onStopEvent(this);</code>
 */
public interface Trackable {
	/**
	 * Returning null makes FlurryTracking use LifecycleTrackPolicy.DefaultPolicy.
	 */
	LifecycleTrackPolicy getLifecycleTrackPolicy();
}
