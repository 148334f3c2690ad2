/*
 * Loads a single media item by its URL, optionally as a signed-in user and with extra sections.
 * The include flags are set before the call, and preExecute turns them into a filter parameter.
 * The GET goes to /media/<encoded URL>. parseContent builds the Media and, for each flag that was
 * set and whose section is present in the reply, fills the tag, like and short-URL results that
 * the getters read.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.Tag;
import com.bellazo.api.service.model.TagImpl;
import com.bellazo.api.service.model.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaGetStrategy extends SimpleStrategy {

	private static final long serialVersionUID = 2513808630012130806L;

	private static final Logger logger = LoggerFactory.getLogger(MediaGetStrategy.class);

	private User user;
	private String mediaUrl;

	/**
	 * Each flag both adds a filter entry to the request and makes parseContent read the matching
	 * section.
	 */
	private boolean includeLikes;
	private boolean includeLinks;
	private boolean includeTags;

	private Media media;
	private int likeCount;
	private boolean userLikes;
	private List<String> likers;
	private List<Tag> tags;

	public MediaGetStrategy(String mediaUrl) {
		this(null, mediaUrl);
	}

	public MediaGetStrategy(User user, String mediaUrl) {
		this.user = user;
		this.mediaUrl = mediaUrl;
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
		try {
			return "/media/" + URLEncoder.encode(mediaUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void parseContent(Object contentObject) throws APIException, JSONException {
		// The reply must be a JSON object containing a media object, from which Media.fromJson
		// builds the item.
		JSONObject mediaObject = ((JSONObject)contentObject).getJSONObject("media");

		media = Media.fromJson(mediaObject);

		// If the flag is unset or there is no tag key, tags becomes an empty immutable list rather
		// than null.
		if (includeTags && mediaObject.has("tag")){
			JSONArray tagArray = mediaObject.getJSONArray("tag");

			tags = new ArrayList<Tag>(tagArray.length());

			for (int i = 0; i < tagArray.length(); i++) {
				tags.add(TagImpl.fromJson(tagArray.getJSONObject(i)));
			}
		} else {
			tags = Collections.emptyList();
		}

		if (includeLikes && mediaObject.has("likes")) {
			JSONObject likesObject = mediaObject.getJSONObject("likes");

			likeCount = likesObject.getInt("count");

			// viewerLiked is read only for a user-bound request; otherwise userLikes keeps its
			// current value, which is false on a fresh instance.
			if ((user != null) && likesObject.has("viewerLiked")) {
				userLikes = likesObject.getBoolean("viewerLiked");
			}

			if (likesObject.has("likers")) {
				JSONArray likersArray = likesObject.getJSONArray("likers");

				likers = new ArrayList<String>(likersArray.length());

				for (int i = 0; i < likersArray.length(); i++) {
					likers.add(likersArray.getString(i));
				}
			} else {
				likers = Collections.emptyList();
			}
		} else {
			// -1 marks that no like data was requested or returned, which keeps it distinct from a
			// real count of zero.
			likeCount = -1;
			likers = Collections.emptyList();
		}

		// With includeLinks set, getString throws JSONException if shorturl is absent.
		if (includeLinks) {
			// Probably need deeper checking here
			media.setShortUrl(mediaObject.getString("shorturl"));
		}
	}

	@Override
	protected void preExecute() {
		super.preExecute();

		if (user != null) {
			api.setOauthToken(user.getOauthToken());
			api.setOauthTokenSecret(user.getOauthTokenSecret());
		}

		// The guard keeps the filter string non-empty, so the trailing-comma trim below never runs
		// on an empty builder.
		if (this.includeLikes || this.includeLinks || this.includeTags) {
			StringBuilder filterString = new StringBuilder();

			if (this.includeLikes) {
				filterString.append("likes,");
			}
			if (this.includeLinks) {
				filterString.append("links,");
			}
			if (this.includeTags) {
				filterString.append("tags2,");
			}

			// Drops the trailing comma: with likes and tags set, the builder holds likes,tags2,
			// and the parameter becomes likes,tags2.
			api.getParameters().put("filter", filterString.substring(0, filterString.length() - 1));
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

	public Media getMedia() {
		return media;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public boolean getUserLikes() {
		return userLikes;
	}

	public void setIncludeLikes(boolean includeLikes) {
		this.includeLikes = includeLikes;
	}

	public void setIncludeLinks(boolean includeLinks) {
		this.includeLinks = includeLinks;
	}

	public void setIncludeTags(boolean includeTags) {
		this.includeTags = includeTags;
	}
}
