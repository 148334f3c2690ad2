/*
 * Lets the user type feedback, sends it in a background task, then closes on success or shows an
 * error dialog. Tapping the nav bar's forward button calls sendFeedback. That method checks the
 * trimmed text, shows the progress dialog, records a tracking event, stores the task in the
 * ActivityState and runs it. When the task finishes, onFeedbackSent hides the progress dialog and
 * either shows a toast and finishes, or re-enables the nav bar and shows the error. The
 * ActivityState is passed across configuration changes through
 * onSaveNonConfigurationInstanceState, so onCreate can rebind a running task's listener to the new
 * instance.
 */
package com.bellazo.android.snapbucket.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.utils.DefaultSimpleAsyncTaskListener;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.task.SendFeedbackTask;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;
import com.bellazo.android.snapbucket.widget.NavBar;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedbackActivity extends BaseSnapbucketActivity {

    private static final Logger logger = LoggerFactory.getLogger(FeedbackActivity.class);

    /**
     * Name returned by getSource for this screen.
     */
    private static final String SOURCE = "feedback";

    /**
     * Dialog ids given to showDialog and matched in both onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_SEND_ERROR = 1;

    private static final int DIALOG_SEND_PROGRESS = 2;

    /**
     * Key for the ActivityState in the non-configuration map, prefixed with the class name so it
     * belongs to this activity.
     */
    private static final String STATE_ACTIVITY_STATE = FeedbackActivity.class.getName() + "_activity_state";

    /**
     * Travels to the next activity instance on a configuration change, so the pending task
     * outlives the activity; a null task means nothing is being sent.
     */
    private static class ActivityState {
        private SendFeedbackTask sendFeedbackTask;
    }

    private ActivityState state;

    private NavBar nbNav;

    private EditText etFeedback;

    /**
     * Text for the error dialog, set before showDialog so onPrepareDialog can apply it to the
     * dialog that is created once and then reused.
     */
    private String dialogMessage;

    /**
     * Progress dialog captured in onPrepareDialog so hideProgressDialog can dismiss it; null once
     * dismissed.
     */
    private ProgressDialog progressDialog;

    /**
     * The source extra is read back in sendFeedback and sent with the tracking event, falling back
     * to "unknown" when it is absent.
     */
    public static void startActivity(Context context, String source) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.putExtra("source", source);
        context.startActivity(intent);
    }

    @Override
    public void onSaveNonConfigurationInstanceState(Map<String, Object> outState) {
        super.onSaveNonConfigurationInstanceState(outState);
        if (state != null) {
            outState.put(STATE_ACTIVITY_STATE, state);
        }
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order in which these are called is important.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedback);

        nbNav = (NavBar) findViewById(R.id.nb_nav);
        // The bar is disabled before finishing so a second tap cannot act again.
        nbNav.setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nbNav.setEnabled(false);
                finish();
            }
        });

        // Disabling first blocks a double send; sendFeedback, onFeedbackSent and
        // cancelSendFeedback re-enable the bar when the user can act again.
        nbNav.setForwardButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nbNav.setEnabled(false);
                sendFeedback();
            }
        });

        etFeedback = (EditText) findViewById(R.id.et_feedback);

        // If an earlier instance saved a pending task, its listener is re-registered so completion
        // reaches this instance's onFeedbackSent.
        state = (ActivityState) getLastNonConfigurationInstanceState(STATE_ACTIVITY_STATE);

        if (state != null && state.sendFeedbackTask != null) {
            registerSendFeedbackTaskListener();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_SEND_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                // Cancelling the progress dialog with back cancels the running task through
                // cancelSendFeedback.
                progressDialog.setCancelable(true);
                progressDialog.setIndeterminate(true);
                progressDialog.setTitle(R.string.feedback_dialog_progress_title);
                progressDialog.setMessage(getString(R.string.feedback_dialog_progress_message));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelSendFeedback();
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_SEND_ERROR:
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
                errorBuilder.setTitle(R.string.feedback_dialog_send_error_title);
                errorBuilder.setMessage(R.string.feedback_dialog_send_error_message);
                // Not cancelable, so only the OK button closes it; the message set here is
                // replaced in onPrepareDialog on every show.
                errorBuilder.setCancelable(false);
                errorBuilder.setPositiveButton(R.string.feedback_dialog_send_error_b_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(DIALOG_SEND_ERROR);
                            }
                        });
                dialog = errorBuilder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_SEND_ERROR:
                ((AlertDialog) dialog).setMessage(dialogMessage);
                break;
            case DIALOG_SEND_PROGRESS:
                // Keeps this instance so hideProgressDialog can dismiss it when the task ends.
                progressDialog = (ProgressDialog)dialog;
                break;
            default:
                super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Creates the state when onCreate found none, so sendFeedback and the callbacks can
        // dereference it after start.
        if (state == null) {
            state = new ActivityState();
        }
        nbNav.setEnabled(true);
    }

    private void hideProgressDialog() {
        // The null check makes repeated calls harmless.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void sendFeedback() {
        // Trimming means input of only whitespace counts as blank.
        String message = etFeedback.getText().toString().trim();

        // make sure that the message is not blank
        if (message.length() == 0) {
            nbNav.setEnabled(true);
            showErrorDialog(getString(R.string.feedback_blank_comment_message));
        } else {
            showDialog(DIALOG_SEND_PROGRESS);
            // The empty braces create an anonymous subclass of SendFeedbackTask for the current
            // user and message.
            SendFeedbackTask task = new SendFeedbackTask(Host.getInstance().getLoginManager().getUser(),
                message) {};

            String source;
            if (getIntent() != null) {
                source = getIntent().getStringExtra("source");
            } else {
                source = null;
            }

            // Falls back to "unknown" so the tracking parameters never hold a null source.
            if (source == null) {
                source = "unknown";
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("source", source);

            SnapbucketTracking.event("give_feedback", params);

            // The task is stored first because registerSendFeedbackTaskListener reads it from
            // state, and the listener is attached before run so completion is not missed.
            state.sendFeedbackTask = task;
            registerSendFeedbackTaskListener();
            task.run();
        }
    }

    private void onFeedbackSent(SendFeedbackTask task) {
        // The identity check ignores results from a task that is no longer current, such as one
        // whose reference cancelSendFeedback cleared.
        if (task == state.sendFeedbackTask) {
            state.sendFeedbackTask = null;

            hideProgressDialog();

            if (task.isSuccess()) {
                Toast feedbackSentToast = Toast.makeText(this,
                        getString(R.string.feedback_sent_message),
                        Toast.LENGTH_SHORT);
                feedbackSentToast.show();
                finish();
            } else {
                nbNav.setEnabled(true);
                // The task's own message is formatted into the error text.
                showErrorDialog(getString(R.string.feedback_send_error_message, task.getMessage()));
            }

        }
    }

    private void cancelSendFeedback() {
        SendFeedbackTask task = state.sendFeedbackTask;
        if (task != null) {
            // Clearing the reference after cancel(true) makes a late onFeedbackSent for this task
            // a no-op.
            task.cancel(true);
            state.sendFeedbackTask = null;
        }
        nbNav.setEnabled(true);
    }

    /**
     * Requires state.sendFeedbackTask to be non-null; both callers guarantee it.
     */
    private void registerSendFeedbackTaskListener() {
        SendFeedbackTask task = state.sendFeedbackTask;
        task.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {
            @Override
            public void onPostExecute(SimpleAsyncTask task) {
                onFeedbackSent((SendFeedbackTask) task);
            }
        });
    }

    private void showErrorDialog(String message) {
        // Must be set before showDialog, which triggers onPrepareDialog.
        dialogMessage = message;
        showDialog(DIALOG_SEND_ERROR);
    }
}
