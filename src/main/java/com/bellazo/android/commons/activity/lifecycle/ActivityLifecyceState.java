/*
 * Lifecycle states that the tracker derives from the last recorded transition.
 */
package com.bellazo.android.commons.activity.lifecycle;

public enum ActivityLifecyceState {
    NONE,
    CREATED,
    STARTED,
    RUNNING,
    DESTORYED
}
