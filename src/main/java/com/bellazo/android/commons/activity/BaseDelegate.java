/*
 * Forwards an activity's lifecycle callbacks into its own LifecycleTracker, logging each one, and
 * sends tracking start and stop events for itself as a Trackable. On each resume it asks
 * LegalManager whether the terms of use need acknowledging and, if so, asks the client to show
 * dialog DIALOG_TOU_CHANGE. onCreateDialog then builds that dialog. The owning activity must call
 * each on* method from its matching callback so that getLifecycleState reports the activity's real
 * state.
 */
package com.bellazo.android.commons.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.bellazo.android.commons.activity.lifecycle.LifecycleState;
import com.bellazo.android.commons.activity.lifecycle.LifecycleTracker;
import com.bellazo.android.commons.dialog.DialogPresenter;
import com.bellazo.android.commons.legal.LegalManager;
import com.bellazo.android.commons.tracking.FlurryTracking;
import com.bellazo.android.commons.tracking.LifecycleTrackPolicy;
import com.bellazo.android.commons.tracking.Trackable;

import org.slf4j.Logger;

public class BaseDelegate implements Trackable {

	/* *****************************
	 * Constants, Nested Classes
	 ********************************/
	private static final int DIALOG_TOU_CHANGE = 201;
	
	public interface BaseDelegateClient extends DialogPresenter {
		//sub classes will inherit helper methods for dialogs
	}
	
	/* *****************************
	 * Member Variables
	 ********************************/
	protected Activity activity;
	protected BaseDelegateClient client;
	/**
	 * Each delegate owns its own tracker, so its state is NONE until onCreate is called.
	 */
	protected LifecycleTracker lifecycleTracker = new LifecycleTracker();
	/**
	 * The constructor without a policy argument sets this to LifecycleTrackPolicy.DefaultPolicy.
	 */
	protected LifecycleTrackPolicy lifecycleTrackPolicy;
	protected Logger logger;
	
	/* *****************************
	 * Constructors, Factory Methods
	 ********************************/
	public BaseDelegate(Activity activity, BaseDelegateClient client, LifecycleTrackPolicy lifecycleTrackPolicy, Logger logger) {
		this.activity = activity;
		this.client = client;
		this.lifecycleTrackPolicy = lifecycleTrackPolicy;
		this.logger = logger;
	}

	public BaseDelegate(Activity activity, BaseDelegateClient client, Logger logger) {
		this(activity, client, LifecycleTrackPolicy.DefaultPolicy, logger);
	}

	/* *****************************
	 * Interface
	 ********************************/
	
	/*******
	 * Trackable 
	 *******/
	public LifecycleState getLifecycleState() {
		// Follows the last on* call. For example, onStart then onResume gives RUNNING, and a later
		// onPause gives STARTED again.
		return lifecycleTracker.getLifecycleState();
	}
	
	public LifecycleTrackPolicy getLifecycleTrackPolicy() {
		return lifecycleTrackPolicy;
	}

	public void setLifecycleTrackPolicy(LifecycleTrackPolicy lifecycleTrackPolicy) {
		this.lifecycleTrackPolicy = lifecycleTrackPolicy;
	}
	
	/* *****************************
	 * Public Methods
	 ********************************/	
	
	public Logger getLogger() {
		return logger;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		// Every lifecycle method logs through getLogger(), so the delegate needs a non-null
		// logger.
		getLogger().debug("onCreate()");
		lifecycleTracker.onCreate();
	}

	public void onStart() {
		getLogger().debug("onStart()");
		lifecycleTracker.onStart();
		// The tracker is updated first, so this delegate already reports STARTED when it is passed
		// in as the Trackable.
		FlurryTracking.onStartEvent(activity, this);
	}

	public void onResume() {
		getLogger().debug("onResume()");
		lifecycleTracker.onResume();
		
		// This is checked on every resume, so while acknowledgement is pending the dialog is
		// requested each time the activity comes back to the foreground.
		if (LegalManager.INSTANCE.shouldAckTermsOfUse()) {
			showDialog(DIALOG_TOU_CHANGE);
		}
	}

	public void onPause() {
		getLogger().debug("onPause()");
		lifecycleTracker.onPause();
	}

	public void onStop() {
		getLogger().debug("onStop()");
		lifecycleTracker.onStop();
		// The tracker has already moved to STOPPED, whose state is CREATED, when the stop event is
		// sent.
		FlurryTracking.onStopEvent(activity, this);
	}

	public void onDestroy() {
		getLogger().debug("onDestroy()");
		lifecycleTracker.onDestroy();
	}

	public Dialog onCreateDialog(int id) {
		// Any id other than DIALOG_TOU_CHANGE falls through the switch and returns null.
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TOU_CHANGE:
				dialog = LegalManager.INSTANCE.showTermsOfUseDialog(activity);
				break;

		}
		return dialog;
	}

	public void showDialog(final int id) {
		// Hands the id to the client with a null second argument; the client does the actual
		// showing.
		client.showPresenterDialog(id, null);
	}
	
	public void removeDialog(final int id) {
		client.removePresenterDialog( id );
	}
}
