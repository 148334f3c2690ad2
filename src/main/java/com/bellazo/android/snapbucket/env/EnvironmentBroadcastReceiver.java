/*
 * Turns system broadcasts for a connectivity change or a completed boot into EnvironmentChangeType
 * events, delivered to every listener in a static set shared by the whole process. Listeners stay
 * registered until removeListener is called. Null intents and any other action are ignored.
 */
package com.bellazo.android.snapbucket.env;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvironmentBroadcastReceiver extends BroadcastReceiver {

	private static final Logger logger = LoggerFactory.getLogger(EnvironmentBroadcastReceiver.class);

	/**
	 * This is a static HashSet, so every receiver instance notifies the same listeners. Adding the
	 * same listener twice keeps one entry, so it is called once per event.
	 */
	private static Set<EnvironmentListener> listeners = new HashSet<EnvironmentListener>();

	public static void addListener(EnvironmentListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(EnvironmentListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners are called one by one on the receiving thread, in HashSet order, which is
	 * unspecified.
	 */
	private static void notify(EnvironmentChangeType type) {
		for (EnvironmentListener listener : listeners) {
			listener.onEnvironmentChanged(type);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				if (logger.isDebugEnabled()) {
					logger.debug("Network change broadcast received.");
				}
				notify(EnvironmentChangeType.NETWORK);
			} else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				if (logger.isDebugEnabled()) {
					logger.debug("Boot up broadcast received.");
				}
				notify(EnvironmentChangeType.BOOT_UP);
			}
		}
	}
}
