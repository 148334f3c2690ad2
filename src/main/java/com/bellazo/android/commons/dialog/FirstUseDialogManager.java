/*
 * Tracks, in the app's default SharedPreferences, whether a one-time dialog has been shown for a
 * named element, under a key built from a fixed prefix, the element name and a fixed suffix. check
 * shows the dialog through a DialogPresenter the first time and records it; markDisplayed records
 * it without showing; reset clears the record. createDialog builds the non-cancelable dialog
 * itself, and both its button and its dismissal ask the presenter to remove the dialog by id.
 */
package com.bellazo.android.commons.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.R;
import com.bellazo.android.commons.utils.DialogUtils;

/**
 * A utility to manage first-time use dialogs.
 */
public class FirstUseDialogManager {

    private static final String KEY_PREFIX = "fum_";
    private static final String KEY_SUFFIX = "_shown";

    /**
     * reset a first use element
     *
     * @return true if the element was reset, false otherwise
     */
    public static boolean reset(Activity activity, String element) {
        // Uses the given activity's preferences, while markDisplayed and check use the Host
        // application context.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String key = getPrefKey(element);
        boolean result = false;

        // Only an element recorded as shown is removed, so the result tells whether anything was
        // cleared.
        if (prefs.getBoolean(key, false)) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.commit();
            result = true;
        }

        return result;
    }

    public static void markDisplayed(String element) {
        String key = getPrefKey(element);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
            Host.getInstance().getAppContext());

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, true);
        editor.commit();
    }

    public static boolean check(final DialogPresenter dialogPresenter, String element, final int showDialogId) {
        boolean firstUse = false;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
            Host.getInstance().getAppContext());

        String key = getPrefKey(element);
        boolean hasRunBefore = prefs.getBoolean(key, false);

        // The flag is committed before the dialog is shown, so this returns true only on the first
        // call for an element.
        if (!hasRunBefore) {
            firstUse = true;
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, true);
            editor.commit();

            dialogPresenter.showPresenterDialog(showDialogId, null);
        }

        return firstUse;
    }

    public static Dialog createDialog(
            final Activity activity,
            final DialogPresenter dialogPresenter,
            final int dialogId,
            final int titleId,
            final int messageId,
            final int buttonId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleId);
        // The dialog cannot be cancelled with the back key, so the neutral button or a dismissal
        // is the way to close it.
        builder.setCancelable(false);

        builder.setNeutralButton(buttonId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.removeDialogSafe(dialogPresenter, dialogId);
            }
        });

        // Generate the view for the inside of the dialog
        LayoutInflater li = LayoutInflater.from(activity);
        View v = li.inflate(R.layout.scrollable_dialog, null);

        TextView text = (TextView)v.findViewById(R.id.dialog_text);
        text.setText(messageId);
        builder.setView(v);

        Dialog d = builder.create();
        // Removes the dialog through the presenter on any dismissal, not only after a button
        // click.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    DialogUtils.removeDialogSafe(dialogPresenter, dialogId);
                }
            });
        return d;
    }

    private static String getPrefKey(String element) {
        return KEY_PREFIX + element + KEY_SUFFIX;
    }
}
