/*
 * Fetches one page of comments on a media item, optionally as a given user. Optional offset, page
 * and perPage values are set before the call and sent as parameters by preExecute. The GET goes to
 * /media/<encoded browse URL>/comment, and parseContent stores the reported total count and the
 * returned comments for getTotalCount and getComments.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.model.Comment;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaCommentsStrategy extends SimpleStrategy {

	private static final long serialVersionUID = 7017860368954546173L;

	private static final Logger logger = LoggerFactory.getLogger(MediaCommentsStrategy.class);

	private User user;
	private Media media;

	/**
	 * Null means the parameter is left out of the request.
	 */
	private Integer offset;
	private Integer page;
	private Integer perPage;

	/**
	 * Holds the server's count of all comments, which can exceed the size of comments for a single
	 * page.
	 */
	private int totalCount;
	private List<Comment> comments;

	/**
	 * Without a user, preExecute sets no subdomain or OAuth token.
	 */
	public MediaCommentsStrategy(Media media) {
		this(null, media);
	}

	public MediaCommentsStrategy(User user, Media media) {
		this.user = user;
		this.media = media;
	}

	public Integer getOffset() {
		return offset;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	public Integer getPage() {
		return page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	public Integer getPerPage() {
		return perPage;
	}

	public void setPerPage(Integer perPage) {
		this.perPage = perPage;
	}

	@Override
	public String cacheCode() {
		return null;
	}

	public List<Comment> getComments() {
		return comments;
	}

	public int getTotalCount() {
		return totalCount;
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
		requestPath.append("/comment");

		return requestPath.toString();
	}

	@Override
	protected void parseContent(Object contentObject) throws JSONException {
		if (contentObject == null) {
			throw new JSONException("No content object in response");
		}

		JSONObject commentsResult = (JSONObject)contentObject;

		// total_count is read as a string and parsed, so a missing key throws JSONException and
		// non-numeric text throws NumberFormatException.
		totalCount = Integer.parseInt(commentsResult.getString("total_count"));

		if (commentsResult.has("comments")) {

			JSONArray commentsArray = commentsResult.getJSONArray("comments");

			comments = new ArrayList<Comment>(commentsArray.length());

			for (int i = 0; i < commentsArray.length(); i++) {
				comments.add(Comment.fromJson(commentsArray.getJSONObject(i)));
			}
		} else {
			// The empty list is immutable, so callers must not add to the returned list in this
			// case.
			comments = Collections.emptyList();
		}
	}

	@Override
	protected void preExecute() {
		super.preExecute();

		// Only a user-bound request gets the user's subdomain and token pair.
		if (user != null) {
			api.setSubdomain(user.getSubdomain());
			api.setOauthToken(user.getOauthToken());
			api.setOauthTokenSecret(user.getOauthTokenSecret());
		}

		Map<String, String> parameters = api.getParameters();

		if (offset != null) {
			parameters.put("offset", String.valueOf(offset.intValue()));
		}
		if (page != null) {
			parameters.put("page", String.valueOf(page.intValue()));
		}
		if (perPage != null) {
			// The field perPage is sent under the key perpage; for example, setPerPage(20) adds
			// perpage=20.
			parameters.put("perpage", String.valueOf(perPage.intValue()));
		}
	}
}
