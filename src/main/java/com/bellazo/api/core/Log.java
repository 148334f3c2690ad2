package com.bellazo.api.core;

/**
 * Log stream used by the API library, so that the platform decides where the output goes.
 */
public interface Log {

	void error(String source, String message);
}
