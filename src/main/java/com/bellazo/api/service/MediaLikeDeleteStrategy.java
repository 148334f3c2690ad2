/*
 * Removes a user's like from a media item by sending a delete to the shared like path of
 * MediaLikeStrategy.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaLikeDeleteStrategy extends MediaLikeStrategy {

	private static final long serialVersionUID = 3671463951710918690L;

	private static final Logger logger = LoggerFactory.getLogger(MediaLikeDeleteStrategy.class);

	public MediaLikeDeleteStrategy(User user, Media media) {
		super(user, media);
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected String getMethod() {
		return "delete";
	}

	@Override
	protected void parseContent(Object contentObject) throws APIException,
			JSONException {
		// The reply body is not inspected; any reply that reaches parsing marks the viewer as no
		// longer liking the media.
		this.viewerLikes = false;
	}

	@Override
	public String cacheCode() {
		return null;
	}
}
