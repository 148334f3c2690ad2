/*
 * A settings entry for the login state. Its title shows the logged-in username, or a logged-out
 * text, and is set once by whichever constructor runs. Tapping it while logged in opens a
 * confirmation dialog. Confirming logs out through the host's login manager and finishes the
 * hosting activity.
 */
package com.bellazo.android.commons.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.LoginManager;
import com.bellazo.android.commons.R;

public class LoginPreference extends Preference {

    public LoginPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initTitle();
    }

    public LoginPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        initTitle();
    }

    public LoginPreference(Context context) {
        super(context);

        initTitle();
    }

    @Override
    protected void onClick() {
        // Only a logged-in state reacts to a click; a click while logged out does nothing.
        if (Host.isLoggedIn()) {
            String username = Host.getInstance().getLoginManager().getUsername();
            // The current username is formatted into the confirmation text so the user sees which
            // account will be logged out.
            final String message = getContext().getString(R.string.preferences_login_logout_confirm_message, username);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            // With cancelable off, back or an outside tap cannot dismiss the dialog, so the user
            // must choose one of the two buttons.
            builder.setCancelable(false);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.preferences_login_logout_confirm_positive_text,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doLogout(dialog);
                        }
                    });
            builder.setNegativeButton(R.string.preferences_login_logout_confirm_negative_text,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builder.show();
        }
    }

    /**
     * This runs only from the constructors, so the title reflects the login state at creation time
     * and is not updated later by this class.
     */
    private void initTitle() {
        String text;
        if (Host.isLoggedIn()) {
            String username = Host.getInstance().getLoginManager().getUsername();
            text = getContext().getResources().getString(R.string.preferences_login_title, username);
        }
        else {
            text = getContext().getResources().getString(R.string.preferences_login_title_logged_out);
        }

        setTitle(text);
    }

    /**
     * The dialog is dismissed before logging out and finishing. The cast requires the preference's
     * context to be an Activity; any other context would throw ClassCastException here.
     */
    private void doLogout(DialogInterface dialog) {
        dialog.dismiss();

        LoginManager loginManager = Host.getInstance().getLoginManager();
        loginManager.logout();

        ((Activity) getContext()).finish();
    }
}
