package com.bellazo.android.commons.api;

import com.bellazo.api.core.Log;

/**
 * Log stream that directs output to Android {@link android.util.Log}.
 */
public class AndroidLog implements Log {

    // tag string length limit is enforced in the runtime library
    private static final int AndroidTagLenthLimit = 23;

    // truncation index for android log tag if it exceeds the maximum length
    private static final int TruncationIndex = AndroidTagLenthLimit - 1;

    /**
     * Raw context as given; null means messages get no prefix.
     */
    private String context;

    /**
     * Prefix built from context, e.g. "net" gives "(net) ". It is kept in step with context by
     * setContext.
     */
    private String contextString;


    /**
     * Convenience constructor
     */
    public AndroidLog() {
        // With no context, messages are logged without a prefix.
        this(null);
    }


    /**
     * Constructs a log with output to the Android {@link android.util.Log}
     *
     * @param context a string context to prepend to all messages logged to this stream.
     */
    public AndroidLog(String context) {

        setContext(context);
    }

    /**
     * Outputs a debug message to the log.
     *
     * @param source  identifies the source object (usually class name) of the log message.
     * @param message the message to log.
     */
    public void debug(String source, String message) {
        android.util.Log.d(formatSource(source), formatMessage(message));
    }

    /**
     * Outputs a debug message with an associated exception to the log.
     *
     * @param source    identifies the log message source.
     * @param message   the message to log.
     * @param throwable the throwable to log.
     */
    public void debug(String source, String message, Throwable throwable) {
        android.util.Log.d(formatSource(source), formatMessage(message), throwable);
    }

    /**
     * Prepends the cached prefix, so with context "net" the message "ready" becomes "(net) ready".
     * A null context leaves the message unchanged.
     */
    private String formatMessage(String message) {
        return contextString == null ? message : contextString + message;
    }

    /**
     * Tags longer than 23 characters are cut to their first 22, e.g. a 30-character class name
     * becomes 22 characters. Shorter tags and null pass through unchanged.
     */
    private String formatSource(String source) {

        return (source != null && source.length() > AndroidTagLenthLimit ?
                source.substring(0, TruncationIndex) :
                source);
    }

    /**
     * Returns the context string assigned to this log.
     *
     * @return the context string assigned to this log.
     */
    public String getContext() {
        return context;
    }

    /**
     * Assigns a context string to this log.
     *
     * @param context a string context to prepend to all messages logged to this stream.
     */
    public void setContext(String context) {
        // Both fields are set together, so formatMessage never uses a prefix left over from an
        // earlier context.
        if (context == null) {
            this.context = null;
            contextString = null;
        } else {
            this.context = context;
            contextString = "(" + context + ") ";
        }

    }

    /**
     * Outputs an info message to the log.
     *
     * @param source  identifies the source object (usually class name) of the log message.
     * @param message the message to log.
     */
    public void info(String source, String message) {
        android.util.Log.i(formatSource(source), formatMessage(message));
    }

    /**
     * Outputs an info message with an associated exception to the log.
     *
     * @param source    identifies the log message source.
     * @param message   the message to log.
     * @param throwable the throwable to log.
     */
    public void info(String source, String message, Throwable throwable) {
        android.util.Log.i(formatSource(source), formatMessage(message), throwable);
    }

    /**
     * Outputs an warning message to the log.
     *
     * @param source  identifies the source object (usually class name) of the log message.
     * @param message the message to log.
     */
    public void warn(String source, String message) {
        android.util.Log.w(formatSource(source), formatMessage(message));
    }

    /**
     * Outputs a warning message with an associated exception to the log.
     *
     * @param source    identifies the log message source.
     * @param message   the message to log.
     * @param throwable the throwable to log.
     */
    public void warn(String source, String message, Throwable throwable) {
        android.util.Log.w(formatSource(source), formatMessage(message), throwable);
    }

    /**
     * Outputs an error message to the log.
     *
     * @param source  identifies the source object (usually class name) of the log message.
     * @param message the message to log.
     */
    public void error(String source, String message) {
        android.util.Log.e(formatSource(source), formatMessage(message));
    }

    /**
     * Outputs an error message with an associated exception to the log.
     *
     * @param source    identifies the log message source.
     * @param message   the message to log.
     * @param throwable the throwable to log.
     */
    public void error(String source, String message, Throwable throwable) {
        android.util.Log.e(formatSource(source), formatMessage(message), throwable);
    }

    /**
     * The tag is shortened the same way as when logging, so the check and the output use the same
     * tag.
     */
    public boolean isDebugEnabled(String tag) {
        return android.util.Log.isLoggable(formatSource(tag), android.util.Log.DEBUG);
    }


    public boolean isInfoEnabled(String tag) {
        return android.util.Log.isLoggable(formatSource(tag), android.util.Log.INFO);
    }

    public boolean isWarnEnabled(String tag) {
        return android.util.Log.isLoggable(formatSource(tag), android.util.Log.WARN);
    }

    public boolean isErrorEnabled(String tag) {
        return android.util.Log.isLoggable(formatSource(tag), android.util.Log.ERROR);
    }
}
