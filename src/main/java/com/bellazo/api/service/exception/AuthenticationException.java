/*
 * Credentials or a token were refused, as a subtype of APIException that callers can catch on its
 * own.
 */
package com.bellazo.api.service.exception;

/**
 * The user's credentials or token were refused.
 */
public class AuthenticationException extends APIException {

	private static final long serialVersionUID = -3043857270154329017L;

	public AuthenticationException(String message) {
		super(message);
	}

	public AuthenticationException(String message, Throwable cause, int httpResponseCode) {
		// The API error code stays 0; initCause attaches the cause because this parent constructor
		// takes none.
		super(message, httpResponseCode, 0);
		initCause(cause);
	}
}
