package com.bellazo.api.task.exception;

import com.bellazo.api.service.exception.APIException;

/**
 * A chunked upload failed; recoverable tells whether the upload may be tried again.
 */
public class ChunkedUploadException extends APIException {

	private static final long serialVersionUID = -5127083620541237788L;

	private boolean recoverable;

	public ChunkedUploadException(String message, Throwable cause, boolean recoverable) {
		super(message, cause);
		this.recoverable = recoverable;
	}

	public boolean isRecoverable() {
		return recoverable;
	}
}
