/*
 * Posts a like on a media item for a user, reusing the like path and subdomain setup of
 * MediaLikeStrategy, and checks that the reply confirms the like.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaLikeAddStrategy extends MediaLikeStrategy {

	private static final long serialVersionUID = -4824150233594671965L;

	private static final Logger logger = LoggerFactory.getLogger(MediaLikeAddStrategy.class);

	public MediaLikeAddStrategy(User user, Media media) {
		super(user, media);
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected String getMethod() {
		return "post";
	}

	@Override
	protected void parseContent(Object contentObject) throws APIException,
			JSONException {
		// A missing viewerLiked key throws JSONException, and a false value is reported as
		// APIException, so a normal return always leaves viewerLikes true.
		this.viewerLikes = ((JSONObject) contentObject).getBoolean("viewerLiked");

		if (!this.viewerLikes) {
			throw new APIException("Error creating like");
		}
	}

	@Override
	public String cacheCode() {
		return null;
	}
}
