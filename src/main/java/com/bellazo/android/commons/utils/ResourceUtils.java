/*
 * Builds an android.resource URI from the app context's package name, fetched through Host, and
 * the numeric resource id.
 */
package com.bellazo.android.commons.utils;

import android.net.Uri;

import com.bellazo.android.commons.Host;

public class ResourceUtils {
	
	public static Uri toUri(int resourceId) {
        String packageName = Host.getInstance().getAppContext().getPackageName(); 
        return Uri.parse("android.resource://" +
                packageName + "/" + resourceId);
            
    }
}
