/*
 * Base for the like operations on one media item. It fixes the request path to /media/<encoded
 * browse URL>/like and targets the media's API subdomain, leaving the HTTP method, reply parsing
 * and caching to subclasses, which record the result in viewerLikes.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class MediaLikeStrategy extends SecureStrategy {

	private static final long serialVersionUID = 8882505078206885728L;

	protected Media media;

	protected boolean viewerLikes;

	public MediaLikeStrategy(User user, Media media) {
		super(user);

		this.media = media;
	}

	@Override
	protected String getRequestPath() {
		try {
			return "/media/" + URLEncoder.encode(media.getBrowseUrl(), "UTF-8") + "/like";
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void preExecute() {
		super.preExecute();

		api.setSubdomain(media.getApiSubdomain());
	}

	public Media getMedia() {
		return media;
	}

	public boolean getViewerLikes() {
		return viewerLikes;
	}
}
