/*
 * Coarse activity states that LifecycleTracker derives from recorded transitions.
 */
package com.bellazo.android.commons.activity.lifecycle;

public enum LifecycleState {
	NONE,
	CREATED,
	STARTED,
	RUNNING,
	DESTROYED;

}
