/*
 * Login screen on the secure base activity that closes itself once a user is logged in, either
 * because one is already logged in at resume or because onUserLoggedIn reports a new login.
 */
package com.bellazo.android.snapbucket.activity;

import android.content.Context;
import android.content.Intent;

import com.bellazo.android.commons.Host;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginActivity extends SecureActivity {

	private static final String SOURCE = "login";
	private static final Logger logger = LoggerFactory.getLogger(LoginActivity.class);
	
	public static void startActivity(Context context) {
        Intent i = new Intent(context, LoginActivity.class);
        context.startActivity(i);
    }

	@Override
	public String getSource() {
		return SOURCE;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The check runs on every resume, so coming back here after logging in elsewhere closes
		// the screen.
		if (Host.isLoggedIn()) {
			logger.info("User " + Host.getInstance().getUser().getUsername() + " already logged in, finishing activity");
			finish();
		}
	}

	@Override
	protected void onUserLoggedIn() {
	    super.onUserLoggedIn();
        finish();
    }
}
