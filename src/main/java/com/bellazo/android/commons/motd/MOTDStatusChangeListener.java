package com.bellazo.android.commons.motd;

/**
 * Listener for onNewMessage events.
 * 
 * @see MOTDManager
 */
public interface MOTDStatusChangeListener {
	/**
	 * Call back when a status change event occurs.
	 * 
	 * @param manager
	 *            the MOTDManager for which the event occured
	 * 
	 * @param status
	 *            the new status of MOTD checks
	 * 
	 */
	public void onMOTDStatusChanged(MOTDManager manager, MOTDStatus status);
}
