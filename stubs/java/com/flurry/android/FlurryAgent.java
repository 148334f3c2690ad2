/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which no package
 * registry serves. It sends nothing anywhere: it logs each call it gets, with only the members
 * that commons/tracking/FlurryTracking calls.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static boolean logEnabled;
	private static boolean logEvents;

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void setLogEvents(boolean enabled) {
		logEvents = enabled;
	}

	public static void onStartSession(Context context, String apiKey) {
		log("onStartSession " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		log("onEndSession " + context.getClass().getSimpleName());
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		if (logEvents) {
			log("onEvent " + eventId + " " + parameters);
		}
	}

	private static void log(String message) {
		if (logEnabled) {
			Log.i(TAG, message);
		}
	}
}
