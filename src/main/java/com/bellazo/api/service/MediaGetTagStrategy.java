/*
 * Reads the tags on a media item for a user, either all of them or one tag by id. getRequestPath
 * builds /media/<encoded browse URL>/tag with an optional /<id>. preExecute asks for tag objects
 * and targets the media's API subdomain, and parseContent turns the JSON array reply into the list
 * from getTags. cacheCode derives a key from the same inputs that shape the request.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.Tag;
import com.bellazo.api.service.model.TagImpl;
import com.bellazo.api.service.model.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaGetTagStrategy extends SecureStrategy {

	private static final long serialVersionUID = -6253914516518253728L;

	private static final Logger logger = LoggerFactory.getLogger(MediaGetTagStrategy.class);

	private Media media;
	private Integer tagId;

	private List<Tag> tags;

	/**
	 * Computed on the first call to cacheCode and then reused.
	 */
	private String cacheCode;

	public MediaGetTagStrategy(User user, Media media) {
		super(user);

		this.media = media;
	}

	public MediaGetTagStrategy(User user, Media media, int tagId) {
		this(user, media);
		this.tagId = new Integer(tagId);
	}

	@Override
	public String cacheCode() {
		if (this.cacheCode == null) {
			StandardToStringStyle stringStyle = new StandardToStringStyle();
			// Turning off the identity hash code keeps the object's identity out of the built
			// string, so two instances for the same media and tag give the same key.
			stringStyle.setUseIdentityHashCode(false);

			ToStringBuilder builder = new ToStringBuilder(this, stringStyle);

			builder.append(media.getBrowseUrl());
			if (tagId != null) {
				builder.append(tagId.intValue());
			}
			// Adding serialVersionUID ties the key to this class's serial version number. Once
			// computed, the key is kept, so a later setTagId does not change it.
			builder.append(serialVersionUID);

			cacheCode = md5(builder.toString());
		}

		return cacheCode;
	}

	public Integer getTagId() {
		return tagId;
	}

	public void setTagId(Integer tagId) {
		this.tagId = tagId;
	}

	public List<Tag> getTags() {
		return tags;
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
	protected String getRequestPath() {
		StringBuilder requestPath = new StringBuilder();
		requestPath.append("/media/");
		try {
			requestPath.append(URLEncoder.encode(media.getBrowseUrl(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 encoding is not supported", e);
		}
		requestPath.append("/tag");

		if (tagId != null) {
			requestPath.append('/');
			// For tag id 7 the path ends in /tag/7.
			requestPath.append(tagId.intValue());
		}

		return requestPath.toString();
	}

	@Override
	protected void parseContent(Object contentObject) throws JSONException {
		// An empty reply yields an empty immutable list rather than an error.
		if (contentObject == null) {
			tags = Collections.emptyList();
		} else {
			JSONArray contentArray = (JSONArray) contentObject;

			tags = new ArrayList<Tag>(contentArray.length());

			for (int i = 0; i < contentArray.length(); i++) {
				JSONObject content = contentArray.getJSONObject(i);
				tags.add(TagImpl.fromJson(content));
			}
		}
	}

	@Override
	protected void preExecute() {
		super.preExecute();

		api.getParameters().put("showtagobjects", "true");

		setSubdomain(media.getApiSubdomain());
	}
}
