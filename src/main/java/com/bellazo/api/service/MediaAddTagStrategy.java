/*
 * Adds tags to a media item for a user. The caller sets the tags with setTags, and preExecute
 * serializes each one to JSON and sends the array as a single tags parameter. The request is
 * posted to /media/<encoded browse URL>/tag. parseContent then replaces the tags field with the
 * tags from the reply, so getTags returns the sent tags before the call and the server's tags
 * after it.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.Tag;
import com.bellazo.api.service.model.TagImpl;
import com.bellazo.api.service.model.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaAddTagStrategy extends SecureStrategy {

	private static final long serialVersionUID = -9000429340509790418L;

	private static final Logger logger = LoggerFactory.getLogger(MediaAddTagStrategy.class);

	private Media media;
	private Collection<Tag> tags;

	public MediaAddTagStrategy(User user, Media media) {
		super(user);

		this.media = media;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	public Collection<Tag> getTags() {
		return tags;
	}

	/**
	 * Must be non-null before preExecute runs, since preExecute iterates getTags() directly.
	 */
	public void setTags(Collection<Tag> tags) {
		this.tags = tags;
	}


	@Override
	protected void parseContent(Object contentObject) throws JSONException {
		if (contentObject == null) {
			throw new JSONException("No content object in response");
		}


		// The reply is expected to be a JSON array with one tag object per element; any other type
		// fails the cast.
		JSONArray contentArray = (JSONArray) contentObject;

		tags = new ArrayList<Tag>(contentArray.length());

		for (int i = 0; i < contentArray.length(); i++) {
			JSONObject content = contentArray.getJSONObject(i);
			TagImpl tag = TagImpl.fromJson(content);
			tags.add(tag);
		}
	}

	@Override
	protected String getMethod() {
		return "post";
	}

	@Override
	protected String getRequestPath() {
		StringBuilder requestPath = new StringBuilder();
		requestPath.append("/media/");
		try {
			requestPath.append(URLEncoder.encode(media.getBrowseUrl(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 encoding is not supported", e);
		}
		requestPath.append("/tag");

		return requestPath.toString();
	}

	@Override
	protected void preExecute() {
		super.preExecute();

		Map<String, String> parameters = api.getParameters();

		// Two tags become one string of the form [{...},{...}], sent under the single key tags.
		JSONArray tagArray = new JSONArray();
		for (Tag tag : getTags()) {
			try {
				tagArray.put(tag.toJSON());
			} catch (JSONException e) {
				// A tag that cannot be serialized aborts the request, with its text in the
				// message.
				throw new RuntimeException("Error serializing tag: " + tag.getText(), e);
			}
		}

		parameters.put("tags", tagArray.toString());
	}

	public Media getMedia() {
		return media;
	}

	public void setMedia(Media media) {
		this.media = media;
	}

	@Override
	public String cacheCode() {
		return null;
	}
}
