package com.bellazo.android.commons.widget;

import com.bellazo.api.service.model.User;

/**
 * Receives events from the login widget.  These events should be used with care.
 * When these listeners are unattached it can result in events getting missed.  For
 * long operations this should be avoided by pushing the work
 * into an asynchronous background thread.
 * 
 * For other shorter tasks the {@link #onBusy(String)} should be used to indicate
 * progress and {@link #onClearBusy()} should be used to clear progress.
 * 
 *
 */
public interface LoginWidgetListener {
	/**
	 * Reason codes passed to loginFailed. DirectLogin sends MISSING_USERNAME or MISSING_PASSWORD
	 * for an empty field, checking username first. It sends NETWORK_NOT_AVAILABLE when offline,
	 * before any request is made.
	 */
	static final int MISSING_USERNAME = 100;
	static final int MISSING_PASSWORD = 200;
	static final int NETWORK_NOT_AVAILABLE = 300;
	/**
	 * Sent when the login task returns no user. The message then carries the exception's class and
	 * text if one was recorded.
	 */
	static final int LOGIN_FAILED = 400;
	
	/**
	 * Called when a login attempt has failed.
	 * @param reason code for the failure
	 * @param message message that should be shown the user
	 */
	void loginFailed(int reason, String message);

	/**
	 * Called when a login is about to be initiated.
	 */
	void loginStarted();
	
	/**
	 * Called a login attempt has finished.
	 */
	void loginFinished();
	
	/**
	 * Called on a successful login.
	 * @param user the currently logged in user
	 */
	void loginSucceeded(User user);
	
	/**
	 * Called when registration has been requested.
	 */
	void onRegisterRequested();
	
	/**
	 * Called when a password reset has been requested.
	 */
	void passwordResetRequested();

	/**
	 * Called when a long running asychronous operation has been kicked off
	 * and UI elements should reflect this fact.
	 * @param reason message to briefly describe the operation taking place
	 */
	void onBusy(String reason);
	
	/**
	 * Called when a long running operation is wrapping up, UI elements can
	 * be unlocked as their state is reset to normal.
	 */
	void onClearBusy();
	
	/**
	 * Called when the terms of service are about to be presented
	 */
	void onTermsRequested();
	
	/**
	 * Called when the privacy policy information is about to be presented
	 */
	void onPrivacyRequested();
}
