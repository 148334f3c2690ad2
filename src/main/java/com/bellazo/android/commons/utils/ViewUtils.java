package com.bellazo.android.commons.utils;

import android.view.ViewGroup;

public class ViewUtils {

	/**
	 * Sets the visibility of each direct child of the group; the group itself is left as it is.
	 */
	public static void setChildrenVisbility(ViewGroup group, int visibility) {
		for (int i = 0; i < group.getChildCount(); i++) {
			group.getChildAt(i).setVisibility(visibility);
		}
	}
}
