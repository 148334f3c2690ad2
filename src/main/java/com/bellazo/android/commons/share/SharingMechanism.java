/*
 * Lists the three mechanisms a sharing destination can declare.
 */
package com.bellazo.android.commons.share;

public enum SharingMechanism {
    API,
    SYSTEM,
    IBEATYOU;
}
