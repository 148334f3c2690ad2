/*
 * Turns SSL on whenever a subclass instance is constructed, so its requests use it.
 */
package com.bellazo.api.service;

public abstract class SimpleSslStrategy extends SimpleStrategy {

    private static final long serialVersionUID = 1504770560301707370L;

    public SimpleSslStrategy() {
        setSsl(true);
    }

}
