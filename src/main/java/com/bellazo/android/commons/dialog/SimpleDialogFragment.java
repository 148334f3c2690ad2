/*
 * A support-library DialogFragment that returns either a dialog handed in before it is shown or
 * one built by a DialogCreator callback. When a creator is set, onCreateDialog builds a fresh
 * dialog each time and stores it in place of any dialog given earlier.
 */
package com.bellazo.android.commons.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * a simple DialogFragment where the dialog is typically pre-instantiated
 * @param <T>
 */
public class SimpleDialogFragment<T extends Dialog> extends DialogFragment {

    private T dialog;
    private DialogCreator<T> dialogCreator;

    public SimpleDialogFragment() {
    }

    public SimpleDialogFragment(T dialog) {
        setDialog(dialog);
    }

    /**
     * Overrides with a narrower return type, giving the stored dialog typed as T.
     */
    @Override
    public T getDialog() {
        return dialog;
    }


    public void setDialog(T dialog) {
        this.dialog = dialog;
    }

    public void setDialogCreator(DialogCreator<T> dialogCreator) {
        this.dialogCreator = dialogCreator;
    }

    public SimpleDialogFragment(DialogCreator<T> dialogCreator) {
        setDialogCreator(dialogCreator);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The creator, when set, wins over a pre-set dialog and replaces it.
        if (dialogCreator != null) {
            dialog = dialogCreator.onCreateDialog(savedInstanceState);
        }

        return dialog;
    }

    public interface DialogCreator<T extends Dialog> {

        T onCreateDialog(Bundle savedInstanceState);
    }
}
