/*
 * Asks the server to resize a media item for a user: a PUT to /media/<encoded browse URL>/resize
 * carries the requested size as a parameter, and the reply body is not read.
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

public class MediaResizeStrategy extends SecureStrategy {

	private static final long serialVersionUID = -2558133854002830520L;

	private static final Logger logger = LoggerFactory.getLogger(MediaResizeStrategy.class);

	private Media media;
	private int size;


	public MediaResizeStrategy(User user, Media media, int size) {
		super(user);

		this.media = media;
		this.size = size;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Left empty, so the strategy exposes no result beyond the request completing.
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
		requestPath.append("/resize");

		return requestPath.toString();
	}

	@Override
	protected void preExecute() {
		super.preExecute();

		Map<String, String> parameters = api.getParameters();

		// The int is always sent, even when it is 0 or negative; for a size of 640 the parameter
		// is size=640.
		parameters.put("size", String.valueOf(size));
	}

	@Override
	public String cacheCode() {
		return null;
	}
}
