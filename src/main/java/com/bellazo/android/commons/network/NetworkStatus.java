package com.bellazo.android.commons.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bellazo.android.commons.Host;

/**
 * Static helpers that query ConnectivityManager through Host's application context on every call.
 * Nothing is cached, so each result reflects the state at the moment of the call.
 */
public class NetworkStatus {
    /**
     * Get the WiFi network status
     * 
     * @return the WiFi network status
     */
    public static NetworkInfo getWifiNetworkInfo() {
        // get the WiFi network status
        ConnectivityManager connMgr = (ConnectivityManager) Host.getInstance().getAppContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);

        // getNetworkInfo returns null on devices without this network type.
        // isConnected(NetworkInfo) accepts null and treats it as not connected.
        return connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Retrieve the mobile network status
     * 
     * @return the mobile network status
     */
    public static NetworkInfo getMobileNetworkInfo() {
        ConnectivityManager connMgr = (ConnectivityManager) Host.getInstance().getAppContext().getApplicationContext()
                        .getSystemService(
                                        Context.CONNECTIVITY_SERVICE);
        return connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Retrieve the active network status
     * 
     * @return the active network status
     */
    public static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connMgr = (ConnectivityManager) Host.getInstance().getAppContext()
                        .getSystemService(
                                        Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no default network. Every check below treats a null result as
        // false.
        return connMgr.getActiveNetworkInfo();
    }

    /**
     * Detect whether a data connection is currently connected
     * 
     * @return true if a connection is currently connected. false otherwise
     */
    public static boolean isConnected() {
        return isConnected(getActiveNetworkInfo());
    }

    /**
     * Detect whether the given network status is connected
     * 
     * @param networkInfo
     *            the network status to check
     * @return true if a connection is currently connected. false otherwise
     */
    public static boolean isConnected(NetworkInfo networkInfo) {
        boolean ret = false;

        // A network must be both available and connected; null, unavailable or still-connecting
        // info gives false.
        if (networkInfo != null &&
                        networkInfo.isAvailable() &&
                        networkInfo.isConnected()) {
            ret = true;
        }

        return ret;
    }

    /**
     * Detect whether a data connection is currently connected or connecting
     * 
     * @return true if a connection is currently connected or connecting. false
     *         otherwise
     */
    public static boolean isConnectedOrConnecting() {
        return isConnectedOrConnecting(getActiveNetworkInfo());
    }

    /**
     * Detect whether the given network status is connected or connecting
     * 
     * @param networkInfo
     *            the network status to check
     * @return true if a connection is currently connected or connecting. false
     *         otherwise
     */
    public static boolean isConnectedOrConnecting(NetworkInfo networkInfo) {
        boolean ret = false;

        // Same as isConnected, but a network that is still connecting also counts, provided it is
        // available.
        if (networkInfo != null &&
                        networkInfo.isAvailable() &&
                        networkInfo.isConnectedOrConnecting()) {
            ret = true;
        }

        return ret;
    }

    /**
     * Detect whether the active data connection is a WiFi connection
     * 
     * @return true if the data connection is a WiFi connection. false otherwise
     */
    public static boolean isNetworkWiFi() {
        // Only the type of the active network is checked, not its connection state.
        // canTransmit(boolean) pairs this with canTransmit() for that reason.
        boolean isWiFi = false;

        // get the active network status
        NetworkInfo networkInfo = getActiveNetworkInfo();

        // check the connection is WiFi or not
        if (networkInfo != null &&
                        networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            isWiFi = true;
        }

        return isWiFi;
    }

    /**
     * Detect whether to permit tx data
     * 
     * @return true if user permit the use of network data connection for
     *         Background Data option. false otherwise
     */
    public static boolean isDataTxPermitted() {
        ConnectivityManager connMgr = (ConnectivityManager) Host.getInstance().getAppContext().getApplicationContext()
                        .getSystemService(
                                        Context.CONNECTIVITY_SERVICE);
        // Reflects the user's background data setting only and says nothing about connectivity.
        return connMgr.getBackgroundDataSetting();
    }

    /**
     * Detect whether we can transmit data
     * 
     * @return true if use permit us to use the network data connection and a
     *         connection is currently connected. false otherwise
     */
    public static boolean canTransmit() {
        // The permission is checked first. When it is off, the connection state is never queried.
        return (isDataTxPermitted() && isConnected());
    }

    /**
     * Detect whether we can transmit data in a preferred way
     * 
     * @param wifiOnly
     *            true: WiFi connection / false: any connection
     * @return true if we can transmit data in a preferred way. false otherwise
     */
    public static boolean canTransmit(boolean wifiOnly) {
        boolean canTransmit = true;

        // With wifiOnly true, the result needs permission, a connection, and WiFi as the active
        // type. For example, a connected mobile network gives false. With wifiOnly false, any
        // connected network is enough.
        if (wifiOnly) {
            if (!canTransmit() || !isNetworkWiFi()) {
                canTransmit = false;
            }
        }
        else {
            canTransmit = canTransmit();
        }

        return canTransmit;
    }
}
