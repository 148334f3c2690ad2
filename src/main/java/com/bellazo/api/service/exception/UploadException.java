package com.bellazo.api.service.exception;

/**
 * The server refused an upload or share.
 */
public class UploadException extends APIException {

	private static final long serialVersionUID = 4409327531683357946L;

	public UploadException(String message, int httpResponseCode, int responseCode) {
		super(message, httpResponseCode, responseCode);
	}
}
