/*
 * Callback interface reporting that a view's selection has changed.
 */
package com.bellazo.android.commons.widget;

import android.view.View;

public interface OnSelectionChangedListener {
	
	void selectionChanged(View v);

}
