/*
 * Posts a comment on a media item for a user. The constructor stores the media and text, and
 * getRequestPath builds /media/<encoded browse URL>/comment. preExecute points the API at the
 * media's subdomain and adds the comment text as a parameter, and parseContent turns the reply
 * into the Comment that getComment returns.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.model.Comment;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaAddCommentStrategy extends SecureStrategy {

	private static final long serialVersionUID = 7017860368954546173L;

	private static final Logger logger = LoggerFactory.getLogger(MediaAddCommentStrategy.class);

	private Media media;
	private String commentText;
	private Comment comment;

	public MediaAddCommentStrategy(User user, Media media, String commentText) {
		super(user);
		this.media = media;
		this.commentText = commentText;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	public String cacheCode() {
		return null;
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
			// URLEncoder escapes reserved characters, so a browse URL such as a/b c becomes
			// a%2Fb+c and stays one path segment.
			requestPath.append(URLEncoder.encode(media.getBrowseUrl(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 encoding is not supported", e);
		}
		requestPath.append("/comment");

		return requestPath.toString();
	}

	@Override
	protected void preExecute() {
		super.preExecute();

		api.setSubdomain(media.getApiSubdomain());

		Map<String, String> parameters = api.getParameters();
		parameters.put("comment", commentText);
	}

	@Override
	protected void parseContent(Object contentObject) throws JSONException {
		// A missing reply body is treated as a parse error rather than silently leaving comment
		// null.
		if (contentObject == null) {
			throw new JSONException("No content object in response");
		}

		JSONObject commentResult = (JSONObject)contentObject;

		// If the reply has no comment object, comment keeps its current value, which is null on a
		// fresh instance.
		if (commentResult.has("comment")) {
			comment = Comment.fromJson(commentResult.getJSONObject("comment"));
		}
	}

	public Comment getComment() {
		return comment;
	}
}
