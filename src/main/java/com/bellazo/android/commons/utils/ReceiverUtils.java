/*
 * Switches a component of this app, named by its class, between enabled and disabled through the
 * PackageManager. Each method reads the current state first, so a change is requested only when
 * that state differs from the wanted one.
 */
package com.bellazo.android.commons.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiverUtils {

    private static final Logger logger = LoggerFactory.getLogger(ReceiverUtils.class);

    public static void enableReceiver(Context context, String className) {
        PackageManager pm = context.getPackageManager();
        ComponentName name = new ComponentName(context, className);
        // States other than the three tested below, such as disabled by the user, fall through
        // with no change and no log.
        int currState = pm.getComponentEnabledSetting(name);
        // DEFAULT (the manifest's own setting) and DISABLED both get an explicit ENABLED setting;
        // DONT_KILL_APP keeps the app's process running across the change.
        if (currState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            logger.info(className + " Component currently in DEFAULT state, enabling");
            pm.setComponentEnabledSetting(name,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);             
        } else if (currState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            logger.info(className + " Component currently in DISABLED state, enabling");
            pm.setComponentEnabledSetting(name,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP); 
        } else if (currState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            logger.info(className + " Component currently in ENABLED state, nothing to do");
        }
    }
    
    public static void disableReceiver(Context context, String className) {
        PackageManager pm = context.getPackageManager();
        ComponentName name = new ComponentName(context, className);
        // As in enableReceiver, states other than the three tested are left untouched.
        int currState = pm.getComponentEnabledSetting(name);
        // DEFAULT is also set explicitly to DISABLED, so the component stays disabled even if the
        // manifest enables it.
        if (currState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            logger.info(className + " Component currently in DEFAULT state, disabling");
            pm.setComponentEnabledSetting(name,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);             
        } else if (currState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            logger.info(className + " Component currently in DISABLED state, nothing to do");
        } else if (currState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            logger.info(className + " Component currently in ENABLED state, disabling");
            pm.setComponentEnabledSetting(name,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP); 
        }
    }
}
