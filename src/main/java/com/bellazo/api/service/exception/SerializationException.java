package com.bellazo.api.service.exception;

/**
 * A response could not be parsed.
 */
public class SerializationException extends APIException {

	private static final long serialVersionUID = -1261703498557213840L;

	public SerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
