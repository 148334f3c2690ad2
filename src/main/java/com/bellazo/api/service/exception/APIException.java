package com.bellazo.api.service.exception;

/**
 * Failure of an API call. It keeps the HTTP status of the response apart from the error code the
 * API put in its body; both are 0 when unknown.
 */
public class APIException extends Exception {

	private static final long serialVersionUID = 5473528474381942620L;

	/**
	 * HTTP status of the response.
	 */
	private int httpResponseCode;

	/**
	 * Error code from the API's error body, e.g. 7 for a bad token.
	 */
	private int responseCode;

	public APIException(String message) {
		super(message);
	}

	public APIException(String message, Throwable cause) {
		super(message, cause);
	}

	public APIException(String message, int httpResponseCode, int responseCode) {
		super(message);
		this.httpResponseCode = httpResponseCode;
		this.responseCode = responseCode;
	}

	/**
	 * The API's error code, not the HTTP status.
	 */
	public int getResponseCode() {
		return responseCode;
	}

	public int getHttpResponseCode() {
		return httpResponseCode;
	}
}
