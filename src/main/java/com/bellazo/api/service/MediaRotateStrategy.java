/*
 * Asks the server to rotate a media item for a user: a PUT to /media/<encoded browse URL>/rotate
 * carries the angle in a degrees parameter, and the reply body is not read.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaRotateStrategy extends SecureStrategy {

	private static final long serialVersionUID = -2746688002124234873L;

	private static final Logger logger = LoggerFactory.getLogger(MediaRotateStrategy.class);

	private Media media;
	private int degrees;


	public MediaRotateStrategy(User user, Media media, int degrees) {
		super(user);

		this.media = media;
		this.degrees = degrees;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Empty, so nothing from the reply is kept and no getter reports a result.
	 */
	@Override
	protected void parseContent(Object contentObject) throws JSONException {
	}

	@Override
	protected String getMethod() {
		return "put";
	}

	@Override
	protected String getRequestPath() {
		StringBuilder requestPath = new StringBuilder();
		requestPath.append("/media/");
		try {
			// Encoding keeps the whole browse URL within one path segment, slashes included.
			requestPath.append(URLEncoder.encode(media.getBrowseUrl(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 encoding is not supported", e);
		}
		requestPath.append("/rotate");

		return requestPath.toString();
	}

	@Override
	protected void preExecute() {
		super.preExecute();

		Map<String, String> parameters = api.getParameters();

		// Sent as given with no range check: rotating by 90 adds degrees=90, and 0 or negative
		// values pass through unchanged.
		parameters.put("degrees", String.valueOf(degrees));
	}

	@Override
	public String cacheCode() {
		return null;
	}
}
