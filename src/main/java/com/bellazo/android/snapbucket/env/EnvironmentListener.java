/*
 * Callback through which EnvironmentBroadcastReceiver reports each environment change to
 * registered listeners.
 */
package com.bellazo.android.snapbucket.env;

public interface EnvironmentListener {

	void onEnvironmentChanged(EnvironmentChangeType type);
}
