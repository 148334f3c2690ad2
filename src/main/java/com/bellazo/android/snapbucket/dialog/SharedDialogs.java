/*
 * Factory methods for dialogs that any activity can show. Each method builds a dialog and returns
 * it without showing it. The error dialogs use fixed title, message and button strings, with an
 * optional dismiss listener. The first-use and MOTD dialogs are delegated to library managers,
 * along with this class's ID constants. asFragment lets a caller hand any of these dialogs to a
 * DialogFragment.
 */
package com.bellazo.android.snapbucket.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.bellazo.android.commons.dialog.AlertDialog;
import com.bellazo.android.commons.dialog.DialogPresenter;
import com.bellazo.android.commons.dialog.FirstUseDialogManager;
import com.bellazo.android.commons.motd.MOTDManager;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.task.ImageProcAsyncTask;

/**
 * Shared dialogs that will be shown from all activities in the app (similar to toasts)
 *
 */
public class SharedDialogs {
    
    /**
     * Dialog IDs start in a high range; two of them are passed to the first-use and MOTD managers
     * below.
     */
    public static final int DIALOG_UNEXPECTED_ERROR = 1000001;
    public static final int DIALOG_IMAGE_PROCESSING_ERROR = 1000002;
    public static final int DIALOG_ACTIVITY_FIRST_USE = 1000003;
    public static final int DIALOG_MOTD = 1000004;
    public static final int DIALOG_REWARDS = 1000005;




    /**
     * Returns null for a null dialog, so callers must check the result before showing it.
     */
    public static DialogFragment asFragment(final Dialog dialog) {
        // The anonymous fragment returns the same dialog instance every time onCreateDialog is
        // called, rather than building a new one.
        return (dialog == null ? null : new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                return dialog;
            }
        });
    }


    /**
     * Same as the two-argument form, with no dismiss listener.
     */
    public static Dialog createUnexpectedErrorDialog(Context context) {
        return createUnexpectedErrorDialog(context, null);
    }

    /**
     * @param context
     * @param onDismissListener
     * @return the dialog
     */
    public static Dialog createUnexpectedErrorDialog(Context context, DialogInterface.OnDismissListener onDismissListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.common_database_error_dialog_title);
        builder.setMessage(R.string.common_database_error_message);
        // No click listener is given, so pressing the button does nothing beyond what the
        // builder's own button handling does.
        builder.setPositiveButton(R.string.common_database_error_b_positive, null);

        Dialog dialog = builder.create();
        // Only set when given, so a null argument leaves the dialog's dismiss listener untouched.
        if (onDismissListener != null) {
            dialog.setOnDismissListener(onDismissListener);
        }

        return dialog;
    }

    /**
     * @param activity
     * @param callback - reference to a class that will present the dialog
     * @param firstUseDialogTitleId
     * @param firstUseDialogMessageId
     * @param firstUseDialogButtonId
     * @return the dialog from the first use dialog manager
     */
    public static Dialog createFirstUseDialog(Activity activity, DialogPresenter callback, int firstUseDialogTitleId, int firstUseDialogMessageId, int firstUseDialogButtonId) {
        // Always uses DIALOG_ACTIVITY_FIRST_USE as the ID, so each caller shares one ID and
        // differs only by the string resources passed in.
        return FirstUseDialogManager.createDialog(activity, callback, DIALOG_ACTIVITY_FIRST_USE, firstUseDialogTitleId, firstUseDialogMessageId, firstUseDialogButtonId);
    }

    /**
     * @param context
     * @param error
     * @return the dialog
     */
    public static Dialog createImageProcessingErrorDialog(Context context, ImageProcAsyncTask.ProcessingError error) {
        return createImageProcessingErrorDialog(context, error, null);
    }

    /**
     * @param context
     * @param error
     * @param onDismissListener
     * @return the dialog
     */
    public static Dialog createImageProcessingErrorDialog(Context context, ImageProcAsyncTask.ProcessingError error, DialogInterface.OnDismissListener onDismissListener) {
        // The generic message is the fallback for a null error and for any error value not listed
        // in the switch.
        int messageId = R.string.common_img_proc_dialog_error_message;
        if (error != null) {
            // Maps the error to a more specific message, for example OUT_OF_MEMORY selects the
            // out-of-memory text and FILE_ERROR the I/O text.
            switch (error) {
            case OUT_OF_MEMORY:
                messageId = R.string.common_img_proc_dialog_error_oom_message;
                break;
            case FILE_ERROR:
                messageId = R.string.common_img_proc_dialog_error_io_message;
                break;
            case SOURCE_ERROR:
                messageId = R.string.common_img_proc_dialog_error_source_message;
                break;
            default:
                break;
            }
        }

        // Only the message varies with the error; the title and button text are the same for every
        // case.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.common_img_proc_dialog_error_title);
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.common_img_proc_dialog_error_b_positive, null);

        Dialog dialog = builder.create();

        if (onDismissListener != null) {
            dialog.setOnDismissListener(onDismissListener);
        }

        return dialog;
    }

    /**
     * 
     * @param manager
     * @param context
     * @param callback
     * @return the dialog
     */
    public static Dialog createMOTDDialog(final MOTDManager manager, final Activity context, DialogPresenter callback) {
        // The manager builds the dialog and receives DIALOG_MOTD as its ID.
        return manager.createMOTDDialog(context, callback, DIALOG_MOTD);
    }

    /**
     * The RewardDialog collects pending rewards from RewardManager when it is first shown, not
     * here.
     */
    public static Dialog createRewardDialog(final Context context) {
        return new RewardDialog(context);
    }
}
