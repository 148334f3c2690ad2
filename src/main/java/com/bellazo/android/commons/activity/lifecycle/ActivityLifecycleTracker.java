/*
 * Records the most recent activity lifecycle callback and maps it to a coarser state. Each on*
 * method only overwrites lastTransition, so call order is never checked. getActivityLifecycleState
 * reads that single field and translates it; for example, PAUSED reports STARTED and STOPPED
 * reports CREATED.
 */
package com.bellazo.android.commons.activity.lifecycle;

/**
 * Tool for tracking state changes for activity lifecycle states.
 */
public class ActivityLifecycleTracker {

    /**
     * Public and mutable, so callers can also set it directly. Starts at INSTANTIATED, which
     * reports NONE.
     */
    public ActivityLifecycleTransition lastTransition = ActivityLifecycleTransition.INSTANTIATED;

    public ActivityLifecyceState getActivityLifecycleState() {
        ActivityLifecyceState state;
        switch(lastTransition) {
            case INSTANTIATED:
                state = ActivityLifecyceState.NONE;
                 break;
            case CREATED:
                state = ActivityLifecyceState.CREATED;
                break;
            case RESUMED:
                state = ActivityLifecyceState.RUNNING;
                break;
            // A paused activity is still started but no longer running, so it drops back one
            // level.
            case PAUSED:
                state = ActivityLifecyceState.STARTED;
                break;
            case STARTED:
                state = ActivityLifecyceState.STARTED;
                break;
            case STOPPED:
                state = ActivityLifecyceState.CREATED;
                break;
            case DESTORYED:
                state = ActivityLifecyceState.DESTORYED;
                break;
            // All seven transitions have a case above, so this is reached only if a constant is
            // added without one.
            default:
                throw new IllegalStateException("Invalid transition: " + lastTransition);
        }
        return state;

    }

    public ActivityLifecycleTransition getLastLifecycleTransition() {
        return lastTransition;
    }

    public void onCreate() {
        lastTransition = ActivityLifecycleTransition.CREATED;
    }

    public void onStart() {
        lastTransition = ActivityLifecycleTransition.STARTED;
    }

    public void onResume() {
        lastTransition = ActivityLifecycleTransition.RESUMED;
    }

    public void onPause() {
        lastTransition = ActivityLifecycleTransition.PAUSED;
    }

    public void onStop() {
        lastTransition = ActivityLifecycleTransition.STOPPED;
    }

    public void onDestroy() {
        lastTransition = ActivityLifecycleTransition.DESTORYED;
    }

}
