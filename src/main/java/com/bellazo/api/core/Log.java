package com.bellazo.api.core;

/**
 * Log stream used by the API library, so that the platform decides where the output goes.
 */
public interface Log {

	void debug(String source, String message);

	void debug(String source, String message, Throwable throwable);

	void info(String source, String message);

	void info(String source, String message, Throwable throwable);

	void warn(String source, String message);

	void warn(String source, String message, Throwable throwable);

	void error(String source, String message);

	void error(String source, String message, Throwable throwable);

	boolean isDebugEnabled(String tag);

	boolean isInfoEnabled(String tag);

	boolean isWarnEnabled(String tag);

	boolean isErrorEnabled(String tag);
}
