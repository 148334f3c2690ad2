/*
 * Converts dp to pixels with the display density, read once from the app context and cached; adds
 * 0.5 before truncating.
 */
package com.bellazo.android.commons.utils;

import com.bellazo.android.commons.Host;

public class ScreenUtils {

	private static float desnityScale = 0;

	public static int dpToPixes(int dp) {
		if(desnityScale == 0){
			desnityScale = Host.getInstance().getAppContext().getResources().getDisplayMetrics().density;
		}
		return (int) (desnityScale * dp + 0.5f);
	}
}
