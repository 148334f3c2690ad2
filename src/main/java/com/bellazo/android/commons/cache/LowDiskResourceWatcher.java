/*
 * Broadcast receiver that responds to the low-storage intent by calling
 * CacheManager.freeDiskResources. Other actions are only logged, and only when Host.debug() is
 * true.
 */
package com.bellazo.android.commons.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bellazo.android.commons.Host;

public class LowDiskResourceWatcher extends BroadcastReceiver {
    private static final String TAG = LowDiskResourceWatcher.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Host.debug()) {
            Log.d(TAG, "Received intent: " + intent.getAction());
        }

        // Calling equals on the constant means a null action simply fails the test.
        if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction())) {
            // signal all our cache managers that they'd better try to release some stuff
            CacheManager.freeDiskResources();
        }
    }
}
