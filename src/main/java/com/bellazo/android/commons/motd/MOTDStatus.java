package com.bellazo.android.commons.motd;

/**
 * Represents the current state of message of the day notifications.
 */
public enum MOTDStatus {
	/**
	 * No message is loaded and none is available.
	 */
	NoMessage,

	/**
	 * A message is loaded that has already been shown to the user at least once
	 * in its lifecycle.
	 */
	HasMessage,

	/**
	 * A newly loaded message that has yet to be shown to the user.
	 */
	NewMessage
}
