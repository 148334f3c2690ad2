package com.bellazo.android.commons.service;

/**
 * A progress update that carries a fixed type and message.
 */
public class SimpleProgressUpdate implements ProgressUpdate {

	private final int type;
	private final String message;

	public SimpleProgressUpdate(int type, String message) {
		this.type = type;
		this.message = message;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
