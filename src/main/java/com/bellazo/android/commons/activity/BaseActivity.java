package com.bellazo.android.commons.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.bellazo.android.commons.utils.DialogUtils;

import org.slf4j.Logger;

/**
 * Hands each lifecycle call to a BaseDelegate and presents dialogs through the activity's managed
 * dialogs. Subclasses with their own delegate override getDelegate().
 */
public abstract class BaseActivity extends Activity implements BaseDelegate.BaseDelegateClient {

	private BaseDelegate baseDelegate;

	protected abstract Logger getLogger();

	/**
	 * A plain BaseDelegate, built on first use.
	 */
	public BaseDelegate getDelegate() {
		if (baseDelegate == null) {
			baseDelegate = new BaseDelegate(this, this, getLogger());
		}
		return baseDelegate;
	}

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

	@Override
	protected Dialog onCreateDialog(int id) {
		// The delegate owns the terms-of-use dialog it asks for in onResume.
		Dialog dialog = getDelegate().onCreateDialog(id);
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	public void showPresenterDialog(int id, Bundle args) {
		showDialog(id, args);
	}

	public void removePresenterDialog(int id) {
		removeDialog(id);
	}

	protected void removeDialogSafe(int id) {
		DialogUtils.removeDialogSafe((Activity) this, id);
	}
}
