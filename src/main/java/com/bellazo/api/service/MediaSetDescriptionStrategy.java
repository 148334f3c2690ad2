/*
 * Sends a media item's description to the API as a POST to that item's description path, signed
 * with the user's OAuth token and secret. executeInternal fills the api parameters and stores the
 * reply in the inherited response field. deserializeJSON then reads that field, so it must run
 * afterwards, which is the order PhotobucketService.execute uses. deserializeJSON only checks for
 * success: nothing from the reply is copied back into the media.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * The Class MediaSetDescriptionStrategy.
 * </p>
 */
public class MediaSetDescriptionStrategy extends Strategy {

	/** The user. */
	private User user = null;
	
	/** The media. */
	private Media media = null;

	/**
	 * Instantiates a new media set description strategy.
	 *
	 * @param user the user
	 * @param media the media
	 */
	public MediaSetDescriptionStrategy(User user, Media media) {
		this.user = user;
		this.media = media;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Combines the user and media hash codes in that order, so replacing either through its
		// setter changes the result.
		return new HashCodeBuilder(13, 139).
			append(user).
			append(media).
			toHashCode();
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.service.Strategy#cacheCode()
	 */
	@Override
	public String cacheCode() {
		StandardToStringStyle stringStyle = new StandardToStringStyle();
		// With identity hash codes off, the built string holds only the class name and the
		// appended values. Two separate strategies for the same username, browse URL and title
		// therefore give the same MD5 key.
		stringStyle.setUseIdentityHashCode(false);
		return md5(new ToStringBuilder(this, stringStyle).
				append(user.getUsername()).
				append(media.getBrowseUrl()).
				append(media.getTitle()).
				toString());
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.service.Strategy#deserializeJSON()
	 */
	@Override
	public void deserializeJSON() throws SerializationException, APIException {
		try {
			// A failure is either a non-success HTTP code or a body whose status is not OK
			// (compared without case). Either way the body must be JSON with an integer code and a
			// string message, otherwise the JSONException is rethrown as SerializationException.
			if (response.getResponseCode() != HTTPResponseCode.SUCCESS.getCode() ||
					!new JSONObject(response.getResponseString()).getString("status").equalsIgnoreCase("OK")) {
				JSONObject json = new JSONObject(response.getResponseString());
				int responseCode = json.getInt("code");
				String message = json.getString("message");
				if (message == null) {
					message = "server error";
				}	
				// The exception carries both the HTTP status and the API's own code from the body.
				throw new APIException(message, response.getResponseCode(), responseCode);
			}
		} catch (JSONException e) {
			throw new SerializationException(e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.service.Strategy#deserializeXML()
	 */
	@Override
	public void deserializeXML() throws SerializationException, APIException {
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.service.Strategy#executeInternal()
	 */
	@Override
	protected void executeInternal() throws OAuthMessageSignerException,
			OAuthExpectationFailedException, IOException, Exception {

		Map<String, String> params = api.getParameters();
		params.put("description", media.getDescription());
		
		api.setSubdomain(user.getSubdomain());
		// The whole browse URL is URL-encoded as UTF-8 into a single path segment, so
		// user/album/pic 1.jpg becomes user%2Falbum%2Fpic+1.jpg.
		api.setRequestPath("/media/" + URLEncoder.encode(media.getBrowseUrl(), "UTF-8") + "/description");
		api.setMethod("post");
		api.setOauthToken(user.getOauthToken());
		api.setOauthTokenSecret(user.getOauthTokenSecret());
		
		// The reply is kept for deserializeJSON, which reads it only after this call.
		response = api.execute();
	}

	/**
	 * Gets the user.
	 *
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * Sets the user.
	 *
	 * @param user the new user
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Gets the media.
	 *
	 * @return the media
	 */
	public Media getMedia() {
		return media;
	}

	/**
	 * Sets the media.
	 *
	 * @param media the new media
	 */
	public void setMedia(Media media) {
		this.media = media;
	}

}
