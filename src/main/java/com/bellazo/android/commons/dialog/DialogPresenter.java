package com.bellazo.android.commons.dialog;

import android.os.Bundle;

/**
 * Abstracts the Activity's standard management of Dialogs.
 */
public interface DialogPresenter {

    /**
     * args may be null, as FirstUseDialogManager.check() passes.
     */
    void showPresenterDialog(int id, Bundle args);

    void removePresenterDialog(int id);
}
