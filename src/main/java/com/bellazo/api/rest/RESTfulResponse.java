/*
 * Set once by the constructor and only read after that, so a response can be passed around or
 * serialized as a plain value.
 */
package com.bellazo.api.rest;

import java.io.Serializable;

/**
 * HTTP status and body text of an API response.
 */
public class RESTfulResponse implements Serializable {

    private static final long serialVersionUID = 3461528760043172265L;

    private int responseCode;
    private String responseString;

    public RESTfulResponse(int responseCode, String responseString) {
        this.responseCode = responseCode;
        this.responseString = responseString;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The raw, unparsed body; any error code the API sent has to be parsed from this text.
     */
    public String getResponseString() {
        return responseString;
    }
}
