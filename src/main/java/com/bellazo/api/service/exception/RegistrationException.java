package com.bellazo.api.service.exception;

/**
 * A new account was refused, locally or by the server.
 */
public class RegistrationException extends APIException {

	private static final long serialVersionUID = 8236914420150776943L;

	public RegistrationException(String message) {
		super(message);
	}

	public RegistrationException(String message, int httpResponseCode, int responseCode) {
		super(message, httpResponseCode, responseCode);
	}
}
