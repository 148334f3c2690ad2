/*
 * Kinds of environment change that EnvironmentBroadcastReceiver reports: boot completion and a
 * network change.
 */
package com.bellazo.android.snapbucket.env;

public enum EnvironmentChangeType {
    BOOT_UP,
    NETWORK
}
