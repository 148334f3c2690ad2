/*
 * Gives this app a login manager that only passes its Context on to DefaultLoginManager, adding no
 * behaviour of its own.
 */
package com.bellazo.android.snapbucket.core;

import android.content.Context;

import com.bellazo.android.commons.DefaultLoginManager;

public class LoginManager extends DefaultLoginManager {
	
	public LoginManager(final Context context) {
		super(context);
	}

}
