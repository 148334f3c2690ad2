package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.User;

import java.io.Serializable;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class PrivacySettingsStrategy.
 */
public class PrivacySettingsStrategy  extends Strategy implements Serializable {

	/** The user. */
	private User user;

	/** The album path. */
	private String albumPath;

	/** When true, request was successful. */
	private boolean successful = false;

	/** The privacy. */
	private Album.Privacy privacy;

	/** The album password, or null if none was returned. */
	private String password;

	/**
	 * Instantiates a new privacy settings strategy.
	 *
	 * @param user the user
	 * @param albumPath the albumPath
	 */
	public PrivacySettingsStrategy(User user, String albumPath) {
		this.user = user;
		this.albumPath = albumPath;
	}

	public Album.Privacy getPrivacy() {
		return privacy;
	}

	public String getPassword() {
		return password;
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.service.Strategy#deserializeJSON()
	 */
	@Override
	public void deserializeJSON() throws SerializationException, APIException {
		try {
			if (response.getResponseCode() == HTTPResponseCode.SUCCESS.getCode()) {
				JSONObject json = new JSONObject(response.getResponseString());
				String status = json.getString("status");
				// A success code with a status other than "OK" throws nothing; successful stays
				// false and privacy and password stay null.
				if (status.equalsIgnoreCase("OK")) {
					successful = true;
					JSONObject content = json.getJSONObject("content");
					// A missing "privacy" field reaches fromString as an empty string, since
					// optString returns "" for absent keys.
					privacy = Album.Privacy.fromString(content.optString("privacy"));
					password = content.optString("password");
					// An empty or absent password becomes null, so callers test for no password
					// with a null check.
					if (StringUtils.isEmpty(password)) {
						password = null;
					}
				}
			} else {
				JSONObject json = new JSONObject(response.getResponseString());
				int responseCode = json.getInt("code");
				String message = json.getString("message");
				if (message == null) {
					message = "server error";
				}	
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
	protected void executeInternal() throws Exception {
		api.setSubdomain(user.getSubdomain());
		// Username and album path are joined with "/" and encoded as one segment. Example: "u" and
		// "a/b" give "u%2Fa%2Fb".
		String albumPathEncoded = URLEncoder.encode(user.getUsername() + "/" + albumPath, "UTF-8");
		api.setRequestPath("/album/" + albumPathEncoded + "/privacy");
		api.setMethod("get");
		api.setOauthToken(user.getOauthToken());
		api.setOauthTokenSecret(user.getOauthTokenSecret());
		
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
	 * Gets the album path.
	 *
	 * @return the album path
	 */
	public String getAlbumPath() {
		return albumPath;
	}

	/**
	 * Sets the album path.
	 *
	 * @param albumPath the new album path
	 */
	public void setAlbumPath(String albumPath) {
		this.albumPath = albumPath;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// successful is part of the hash, so the value changes after a successful deserialization.
		return new HashCodeBuilder(2617, 5737).
			append(user).
			append(albumPath).
			append(successful).
			toHashCode();
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.service.Strategy#cacheCode()
	 */
	@Override
	public String cacheCode() {
		StandardToStringStyle stringStyle = new StandardToStringStyle();
		stringStyle.setUseIdentityHashCode(false);
		// The whole User is appended, so the key depends on User's toString; successful is left
		// out of the key.
		return md5(new ToStringBuilder(this, stringStyle).
				append(user).
				append(albumPath).
				toString());
	}

}
