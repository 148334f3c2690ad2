package com.bellazo.android.commons.widget;

import android.view.View;

/**
 * Listener interface for use when responding to layout changes of a view.
 */
public interface OnLayoutListener {
	void onLayout(View v, boolean changed, int l, int t, int r, int b);
}
