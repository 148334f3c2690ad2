package com.bellazo.android.commons.utils;

import com.bellazo.android.commons.Host;

public class ServerUtils {

    public static final String MOBILE_PREFIX = "m.";
    public static final String WEB_PREFIX = "www.";
    public static final String API_PREFIX = "api.";

    /**
     * Gets the api domain and constructs a mobile url preserving environment specification.
     * The leading "api." of the api host is replaced with "m.".
     *
     * @return string
     */
    public static String getMobileHost() {

        String host = Host.getInstance().getApiHost();

        // Hosts without a leading "api." are returned unchanged; "api.x.y" becomes "m.x.y".
        if(host.startsWith(API_PREFIX)) {
            host = MOBILE_PREFIX + host.substring(API_PREFIX.length());
        }

        return host;
    }

    /**
     * Gets the api domain and constructs a www url preserving environment specification.
     * The leading "api." of the api host is replaced with "www.".
     *
     * @return string
     */
    public static String getWebHost() {
        String host = Host.getInstance().getApiHost();

        if(host.startsWith(API_PREFIX)) {
            host = WEB_PREFIX + host.substring(API_PREFIX.length());
        }

        return host;
    }
}
