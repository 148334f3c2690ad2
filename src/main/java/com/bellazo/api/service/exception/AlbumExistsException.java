/*
 * Signals that an album already exists, carrying the message and codes of APIException plus a
 * suggestion string callers can read back.
 */
package com.bellazo.api.service.exception;

public class AlbumExistsException extends APIException {
    private static final long serialVersionUID = -8634782123013737347L;
	private String suggestion;
	
	public AlbumExistsException(String msg, int code, int subcode, String suggestion) {
		super(msg, code, subcode);
		this.suggestion = suggestion;
	}
	
	public String getSuggestion() {
		return suggestion;
	}
}
