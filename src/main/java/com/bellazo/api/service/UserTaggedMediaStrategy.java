package com.bellazo.api.service;

import com.bellazo.api.service.model.User;

import java.net.URLEncoder;
import java.util.Collections;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flexible search strategy: search the feeds of the given user for media
 * tagged with the search term.
 */
public class UserTaggedMediaStrategy extends SearchStrategy {
    private static final long serialVersionUID = 6653715630185463713L;
	private String username;
	private User user;
	
	/**
	 * @param username The username for whom we will be searching
	 * @param term The search terms
	 */
	public UserTaggedMediaStrategy(String username, String term) {
		this.username = username;
		this.term = term;
	}

	/**
	 * Note that the {@link User} is optional, having a user just saves you the
	 * trouble of setting the user information on the API object.
	 * @param user A user currently logged into the PhotoBucket API
	 * @param username The username for whom we will be searching
	 * @param term The search terms
	 */
	public UserTaggedMediaStrategy(User user, String username, String term) {
		this(username, term);
		this.user = user;
	}
	
	@Override
	protected String getRequestPath() {
		// Builds "/user/{username}/tag/{term}" with both parts URL-encoded, so a term such as "red
		// car" becomes "red+car" and a slash in it stays inside its segment.
		StringBuilder sb = new StringBuilder();
		sb.append("/user/")
			.append(URLEncoder.encode(username))
			.append("/tag/")
			.append(URLEncoder.encode(term));
		return sb.toString();
	}

	@Override
	protected void parsePrimaryMedia(JSONObject results) throws JSONException {
		// A response without a "media" key gives an immutable empty list rather than null, so
		// callers can iterate without a null check but cannot add to it.
		if (results.has("media")) {
			primaryMedia = constructMediaList(results.getJSONArray("media"));
		} else {
			primaryMedia = Collections.emptyList();
		}		
	}

	@Override
	protected void preExecute() {
		// Base setup runs first so the user's subdomain and OAuth credentials are applied last;
		// with no user the api object keeps what it already holds.
		super.preExecute();
		if (user != null) {
			api.setSubdomain(user.getSubdomain());
			api.setOauthToken(user.getOauthToken());
			api.setOauthTokenSecret(user.getOauthTokenSecret());
		}
	}

	@Override
	public int hashCode() {
		// Includes result fields as well as request fields, so the hash changes once results are
		// parsed; cacheCode uses request fields only.
		HashCodeBuilder hcb = new HashCodeBuilder(11, 47);
		if (user != null) {
			hcb.append(user.getUsername());
		}
		hcb.append(mediaType);
		hcb.append(username);
		hcb.append(term);
		hcb.append(offset);
		hcb.append(page);
		hcb.append(perPage);
		hcb.append(secondaryPerPage);
		hcb.append(numResults);
		hcb.append(totalResults);
		hcb.append(totalPages);
		hcb.append(primaryMedia);
		hcb.append(secondaryMedia);
		return hcb.toHashCode();
	}
	
	@Override
	public String cacheCode() {
		// Identity hash code is off so two strategies with equal fields give the same string, and
		// therefore the same md5.
		StandardToStringStyle stringStyle = new StandardToStringStyle();
		stringStyle.setUseIdentityHashCode(false);
		ToStringBuilder tsb = new ToStringBuilder(this, stringStyle);
		// The username is appended only when a user is present, so strategies with and without a
		// user never share a cache code.
		if (user != null) {
			tsb.append(user.getUsername());
		}
		tsb.append(mediaType);
		tsb.append(username);
		tsb.append(term);
		tsb.append(page);
		tsb.append(perPage);
		tsb.append(secondaryPerPage);
		tsb.append(offset);
		return md5(tsb.toString());
	}
}
