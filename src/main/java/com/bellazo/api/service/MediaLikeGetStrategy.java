/*
 * Reads the like state of a media item for a user through the shared like path. parseContent
 * stores the like count, whether the viewer likes it and the list of likers, which the getters
 * return afterwards.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaLikeGetStrategy extends MediaLikeStrategy {

	private static final long serialVersionUID = 3420746047875257121L;

	private static final Logger logger = LoggerFactory.getLogger(MediaLikeGetStrategy.class);

	protected int likeCount;

	protected List<String> likers;

	public MediaLikeGetStrategy(User user, Media media) {
		super(user, media);
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected String getMethod() {
		return "get";
	}

	@Override
	protected void parseContent(Object contentObject) throws JSONException {
		JSONObject content = (JSONObject)contentObject;

		// count and viewerLiked are both required; if either is missing, JSONException is thrown
		// before likers is touched.
		this.likeCount = content.getInt("count");
		this.viewerLikes = content.getBoolean("viewerLiked");

		if (content.has("likers")) {
			JSONArray likersArray = content.getJSONArray("likers");

			this.likers = new ArrayList<String>(likersArray.length());

			for (int i = 0; i < likersArray.length(); i++) {
				likers.add(likersArray.getString(i));
			}
		} else {
			// With no likers key the list is empty and immutable, so getLikers is non-null after
			// any parse that gets this far.
			this.likers = Collections.emptyList();
		}
	}

	@Override
	public String cacheCode() {
		return null;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public List<String> getLikers() {
		return likers;
	}
}
