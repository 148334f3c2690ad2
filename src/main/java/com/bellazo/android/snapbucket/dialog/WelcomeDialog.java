/*
 * Shows a no-title welcome screen with log-in, sign-up and dismiss controls. One shared click
 * listener sends every click to onChildViewClicked, which branches on the view ID. Log-in and
 * sign-up both report a login request and then dismiss the dialog, while the dismiss button only
 * closes it. asFragment creates the dialog and attaches the login listener before the dialog's
 * onCreate runs.
 */
package com.bellazo.android.snapbucket.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bellazo.android.commons.dialog.SimpleDialogFragment;
import com.bellazo.android.snapbucket.R;

public class WelcomeDialog extends Dialog {

    public static final int BUTTON_LOGIN = 100;
    public static final int BUTTON_SIGNUP = 200;

    private Button btnLogIn;
    private TextView tvSignUp;
    private Button btnDismiss;
    private DialogInterface.OnClickListener onLoginRequestedListener;
    /**
     * One listener instance is attached to all three controls, so routing depends only on the
     * clicked view's ID.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onChildViewClicked(v);
        }
    };

    public WelcomeDialog(Context context) {
        super(context, R.style.Theme_Dialog_Photobucket);
    }

    /**
     * Each dialog the fragment creates gets the listener passed in here.
     */
    public static DialogFragment asFragment(final Context context, final DialogInterface.OnClickListener onLoginRequestedListener) {
        return new SimpleDialogFragment<WelcomeDialog>(new SimpleDialogFragment.DialogCreator<WelcomeDialog>() {
            @Override
            public WelcomeDialog onCreateDialog(Bundle savedInstanceState) {
                WelcomeDialog dialog = new WelcomeDialog(context);
                // Set before the dialog is shown, so a click cannot happen before the listener is
                // in place.
                dialog.setOnLoginRequestedListener(onLoginRequestedListener);
                return dialog;
            }
        });
    }

    /**
     * @param onLoginRequestedListener the onLoginRequestedListener to set
     */
    public void setOnLoginRequestedListener(DialogInterface.OnClickListener onLoginRequestedListener) {
        this.onLoginRequestedListener = onLoginRequestedListener;
    }

    protected void fireOnLoginRequested() {
        if (onLoginRequestedListener != null) {
            // Reports the click as BUTTON_POSITIVE with this dialog as the source, whether log-in
            // or sign-up was pressed.
            onLoginRequestedListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up the dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE); // must do this before setting ContentView
        setContentView(R.layout.welcome_dialog);

        // manage the buttons and trigger click events
        tvSignUp = (TextView)findViewById(R.id.tv_signup);
        // Sign-up is a TextView but uses the same listener as the buttons.
        tvSignUp.setOnClickListener(onClickListener);

        btnLogIn = (Button)findViewById(R.id.btn_log_in);
        btnLogIn.setOnClickListener(onClickListener);

        btnDismiss = (Button)findViewById(R.id.btn_dismiss);
        btnDismiss.setOnClickListener(onClickListener);
    }

    /**
     * IDs other than the three handled ones are ignored.
     */
    private void onChildViewClicked(View view) {
        switch (view.getId()) {
        case R.id.btn_log_in: // NO BREAK - just fall through
        case R.id.tv_signup:
            fireOnLoginRequested();
            dismiss();  // send the result, then dismiss
            break;

        // Closes without notifying anyone, just like a back-press cancel, which also triggers no
        // listener here.
        case R.id.btn_dismiss:
            dismiss();
            break;
        }
    }
}
