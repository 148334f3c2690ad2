/*
 * Shows a no-title login prompt with a random login reason as its message, and reports the user's
 * choice to a PromoteLoginListener. Login and register both end in onLoginClicked, while the close
 * button, cancel button and back/cancel all end in onCancelClicked. Each path dismisses the dialog
 * before calling the listener, and a null listener just means the dialog closes silently. The
 * nested DialogFragment builds a fresh dialog around the same listener whenever the fragment asks
 * for one.
 */
package com.bellazo.android.snapbucket.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PromoteLoginDialog extends Dialog {

    private static final Logger logger = LoggerFactory.getLogger(PromoteLoginDialog.class);

    /**
     * Wraps the listener in a support DialogFragment so a fragment manager can show and manage the
     * dialog.
     */
    public static DialogFragment asFragment(final PromoteLoginListener listener) {
        return new PromoteLoginDialogFragment(listener);
    }

    public interface PromoteLoginListener {
        void onLoginRequest();
        void onCancel();
    }

    /**
     * May be null; every callback checks it before use.
     */
    private PromoteLoginListener listener;

    public PromoteLoginDialog(Context context, final PromoteLoginListener listener) {
        super(context, R.style.Theme_Dialog_Photobucket);
        this.listener = listener;
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up the dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE); // must do this before setting ContentView
        setContentView(R.layout.promote_login_dialog);

        // do the setup
        TextView tv_message = (TextView)findViewById(R.id.tv_message);
        tv_message.setText(SnapbucketApp.getRandomLoginReason(getContext()));

        // The close button calls dismiss(), not cancel(), so the OnCancelListener below does not
        // also fire and onCancel is reported once.
        findViewById(R.id.b_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });

        // handle the buttons
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onLoginClicked();
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });

        findViewById(R.id.tv_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegisterClicked();
            }
        });

        // A back press or outside touch calls cancel(), which this listener turns into the same
        // path as the cancel buttons.
        setCancelable(true);
        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelClicked();
            }
        });
    }

    /**
     * Dismisses first, so the dialog is already closing when the listener reacts, for example by
     * opening a login screen.
     */
    private void onLoginClicked() {
        dismiss();
        if (listener != null) {
            listener.onLoginRequest();
        }
    }

    private void onRegisterClicked() {
        onLoginClicked(); // registering goes through the same login request
    }

    /**
     * Shared by the close button, the cancel button and the cancel listener, so all three notify
     * the listener the same way.
     */
    private void onCancelClicked() {
        dismiss();
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Keeps the listener in a field and hands it to each dialog it creates.
     */
    private static class PromoteLoginDialogFragment extends DialogFragment {

        private PromoteLoginListener listener;

        public PromoteLoginDialogFragment(final PromoteLoginListener listener) {
            super();

            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Uses the hosting activity as the context, so it is called only while the fragment is
            // attached.
            return new PromoteLoginDialog(getActivity(), listener);
        }
    }
}
