package com.bellazo.api.core;

/**
 * HTTP status codes the API client compares responses against.
 */
public enum HTTPResponseCode {
	SUCCESS(200);

	private final int code;

	HTTPResponseCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
