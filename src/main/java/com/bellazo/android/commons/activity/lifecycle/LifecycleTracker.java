/*
 * Records the most recent activity lifecycle transition and maps it to a coarser LifecycleState.
 * It also notifies registered listeners on every change. Each on* method goes through transition,
 * which replaces lastTransition and then passes the old and new states to every listener.
 * Listeners are notified even when both states are equal, as when onStart is called twice. A
 * read-write lock guards the listener list, so registration and iteration never overlap.
 */
package com.bellazo.android.commons.activity.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LifecycleTracker {
	/* *****************************
	 * Constants, Nested Classes
	 ********************************/
	public static interface LifecycleListener {
		public void onLifecycleEvent(final LifecycleState oldState, final LifecycleState newState);
	}

	/* *****************************
	 * Member Variables
	 ********************************/	
	public LifecycleTransition lastTransition = LifecycleTransition.INSTANTIATED;
	
	private List<LifecycleListener> listeners = new ArrayList<LifecycleListener>();
	/**
	 * The write lock is held for add and remove, and the read lock while listeners are iterated.
	 */
	private ReentrantReadWriteLock listenerLock = new ReentrantReadWriteLock();
	
	/* *****************************
	 * LifecycleListener
	 ********************************/
	public void addListener(final LifecycleListener listener) {
		listenerLock.writeLock().lock();
		try {
			// Duplicates are kept, so a listener added twice is called twice per transition;
			// removeListener drops only the first occurrence.
			listeners.add(listener);
		} finally {	
			listenerLock.writeLock().unlock();
		}
	}
	
	public void removeListener(final LifecycleListener listener) {
		listenerLock.writeLock().lock();
		try {
			listeners.remove(listener);
		} finally {	
			listenerLock.writeLock().unlock();
		}
	}


	/* *****************************
	 * Public Methods
	 ********************************/
	public LifecycleState getLifecycleState(final LifecycleTransition lifecycleTransition) {
		// Pausing maps back to STARTED and stopping maps back to CREATED. For example, the
		// sequence CREATED, STARTED, RESUMED, PAUSED, STOPPED yields CREATED, STARTED, RUNNING,
		// STARTED, CREATED.
		LifecycleState lifecycleState = null;
		
		switch (lifecycleTransition) {
		case CREATED:
			lifecycleState = LifecycleState.CREATED;
			break;
			
		case DESTROYED:
			lifecycleState = LifecycleState.DESTROYED;
			break;
			
		case INSTANTIATED:
			lifecycleState = LifecycleState.NONE;
			break;
			
		case PAUSED:
			lifecycleState = LifecycleState.STARTED;
			break;
			
		case RESUMED:
			lifecycleState = LifecycleState.RUNNING;
			break;
			
		case STARTED:
			lifecycleState = LifecycleState.STARTED;
			break;
			
		case STOPPED:
			lifecycleState = LifecycleState.CREATED;
			break;
			
		// All seven current transition values have cases, so only a newly added constant would
		// reach this.
		default: 
			throw new IllegalStateException("Invalid transition: "+ lifecycleTransition);
		}
		
		return lifecycleState;
	}
	
	public LifecycleState getLifecycleState() {
		return getLifecycleState(lastTransition);
	}
	
	public LifecycleTransition getLastLifecycleTransition() {
		return lastTransition;
	}
	
	public void onCreate() {
		transition(LifecycleTransition.CREATED);
	}

	public void onStart() {
		transition(LifecycleTransition.STARTED);
	}

	public void onResume() {
		transition(LifecycleTransition.RESUMED);
	}

	public void onPause() {
		transition(LifecycleTransition.PAUSED);
	}

	public void onStop() {
		transition(LifecycleTransition.STOPPED);
	}

	public void onDestroy() {
		transition(LifecycleTransition.DESTROYED);
	}
	
	private void transition(final LifecycleTransition newTransition) {
		LifecycleTransition oldTransition = lastTransition;
		// The field is updated before notifying, so a listener that queries the tracker sees the
		// new state.
		lastTransition = newTransition;
		notifyListeners(oldTransition, newTransition);
	}

	private void notifyListeners(final LifecycleTransition lastTransition, final LifecycleTransition newTransition) {
		// Both states are computed before the lock is taken, so a mapping failure throws without
		// holding it.
		final LifecycleState oldState = getLifecycleState(lastTransition);
		final LifecycleState newState = getLifecycleState(newTransition);
		
		listenerLock.readLock().lock();
		try {
			for (LifecycleListener listener : listeners) {
				// Listeners run on the caller's thread while the read lock is held.
				listener.onLifecycleEvent(oldState, newState);
			}
		} finally {	
			listenerLock.readLock().unlock();
		}	
	}
}
