/*
 * Lifecycle callbacks recorded by LifecycleTracker, plus INSTANTIATED before any callback.
 */
package com.bellazo.android.commons.activity.lifecycle;

public enum LifecycleTransition {
	INSTANTIATED,
	CREATED,
	STARTED,
	RESUMED,
	PAUSED,
	STOPPED,
	DESTROYED;

}
