/*
 * A failed login as its own subtype of APIException; each constructor passes straight to the
 * matching parent constructor.
 */
package com.bellazo.api.service.exception;

/**
 * Logging in, or signing a request for it, failed.
 */
public class LoginException extends APIException {

	private static final long serialVersionUID = -6514301942784466290L;

	public LoginException(String message) {
		super(message);
	}

	public LoginException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * httpResponseCode is the HTTP status; responseCode is the API's own code from the error body.
	 */
	public LoginException(String message, int httpResponseCode, int responseCode) {
		super(message, httpResponseCode, responseCode);
	}
}
