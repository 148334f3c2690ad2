/*
 * Lifecycle callbacks the tracker records, plus INSTANTIATED for before onCreate.
 */
package com.bellazo.android.commons.activity.lifecycle;

public enum ActivityLifecycleTransition {
    INSTANTIATED,
    CREATED,
    STARTED,
    RESUMED,
    PAUSED,
    STOPPED,
    DESTORYED
}
