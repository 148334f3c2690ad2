package com.bellazo.android.commons.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.bellazo.android.commons.R;
import com.bellazo.android.commons.dialog.AlertDialog;
import com.bellazo.android.commons.dialog.DialogPresenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog helpers that tolerate dialogs which were never shown or are already gone.
 */
public final class DialogUtils {

	private static final Logger logger = LoggerFactory.getLogger(DialogUtils.class);

	private DialogUtils() {
	}

	public static void removeDialogSafe(DialogPresenter presenter, int id) {
		try {
			presenter.removePresenterDialog(id);
		} catch (RuntimeException e) {
			logger.debug("removeDialogSafe: dialog " + id + " not removed", e);
		}
	}

	public static void removeDialogSafe(Activity activity, int id) {
		try {
			activity.removeDialog(id);
		} catch (RuntimeException e) {
			logger.debug("removeDialogSafe: dialog " + id + " not removed", e);
		}
	}

	/**
	 * Dismisses a managed dialog of an activity, keeping it for reuse; other presenters remove it.
	 */
	public static void dismissDialogSafe(DialogPresenter presenter, int id) {
		try {
			if (presenter instanceof Activity) {
				((Activity) presenter).dismissDialog(id);
			} else {
				presenter.removePresenterDialog(id);
			}
		} catch (RuntimeException e) {
			// dismissDialog throws IllegalArgumentException for a dialog that was never shown
			logger.debug("dismissDialogSafe: dialog " + id + " not dismissed", e);
		}
	}

	public static void alertError(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.exception);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok_button_text, null);
		builder.create().show();
	}

	public static void shortToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
