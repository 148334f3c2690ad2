package com.bellazo.android.commons.media;

/**
 * Defines a callback to be fired when the media list changes.
 * 
 */
public interface MediaContentObserver {
	/**
	 * Takes no arguments, so implementations must requery the list to learn what changed.
	 */
	public void newMediaAvailable();
}
