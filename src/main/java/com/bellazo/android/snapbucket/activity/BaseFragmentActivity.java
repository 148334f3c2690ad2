package com.bellazo.android.snapbucket.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.bellazo.android.commons.activity.BaseDelegate;

import org.slf4j.Logger;

/**
 * FragmentActivity base: hands each lifecycle call to getDelegate() and presents dialogs as
 * DialogFragments tagged with their id.
 */
public abstract class BaseFragmentActivity extends FragmentActivity implements BaseDelegate.BaseDelegateClient {

    protected abstract Logger getLogger();

    public abstract BaseDelegate getDelegate();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDelegate().onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getDelegate().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getDelegate().onResume();
    }

    @Override
    protected void onPause() {
        getDelegate().onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        getDelegate().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        getDelegate().onDestroy();
        super.onDestroy();
    }

    /**
     * Subclasses create their dialogs here. The default creates none.
     */
    protected DialogFragment onCreateDialogFragment(int id, Bundle args) {
        return null;
    }

    protected void showDialogFragment(int id) {
        showDialogFragment(id, new Bundle());
    }

    /**
     * Shows the dialog fragment created for the id, tagged with the decimal id so that
     * removeDialogFragment finds it again.
     */
    protected void showDialogFragment(int id, Bundle args) {
        DialogFragment df = onCreateDialogFragment(id, args);
        if (df != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            df.show(ft, Integer.toString(id));
        }
    }

    protected void removeDialogFragment(int id) {
        DialogFragment df = (DialogFragment) getSupportFragmentManager().findFragmentByTag(Integer.toString(id));
        // A dialog already being removed is not dismissed twice.
        if (df != null && !df.isRemoving()) {
            df.dismiss();
        }
    }

    public void showPresenterDialog(int id, Bundle args) {
        showDialogFragment(id, args);
    }

    public void removePresenterDialog(int id) {
        removeDialogFragment(id);
    }
}
