package com.bellazo.api.service.exception;

/**
 * The server could not be reached or gave no usable answer.
 */
public class CommunicationException extends APIException {

	private static final long serialVersionUID = 1957125478291062335L;

	public CommunicationException(String message) {
		super(message);
	}

	public CommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
