package com.bellazo.api.service.transport;

/**
 * Serialization format of API responses; toString gives the value sent as the format parameter.
 */
public enum TransportType {
	JSON("json"),
	XML("xml");

	private final String format;

	TransportType(String format) {
		this.format = format;
	}

	@Override
	public String toString() {
		return format;
	}
}
