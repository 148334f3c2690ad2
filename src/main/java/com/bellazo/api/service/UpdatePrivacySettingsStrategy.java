/*
 * Sets an album's privacy level, with an optional password, for a given user, then reads the JSON
 * reply into a success flag. executeInternal fills the shared api parameters, subdomain, path and
 * OAuth tokens, and stores the reply in response. deserializeJSON reads that stored response, so
 * it has to run after the request. A non-success HTTP code becomes an APIException, and
 * unparseable JSON becomes a SerializationException.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.User;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePrivacySettingsStrategy extends Strategy implements Serializable{
	private User user = null;
	private String albumPath = null;
	private boolean successful = false;
	private Album.Privacy privacy;
	private String password;
	
	public Album.Privacy getPrivacy() {
		return privacy;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Constructor for the album privacy endpoint.
	 * 
	 * @param user - The user who owns the album.
	 * @param albumPath - The album path.
	 */
	public UpdatePrivacySettingsStrategy(User user, String albumPath, Album.Privacy privacy, String password) {
		super();
		this.user = user;		
		this.albumPath = albumPath;
		this.privacy = privacy;
		this.password = password;
	}

	@Override
	public void deserializeJSON() throws SerializationException, APIException {
		try {
			// successful is set only on the success code with a status of "OK" in any letter case,
			// such as "ok". Any other status leaves the flag as it was, which is false unless
			// setSuccessful changed it.
			if (this.response.getResponseCode() == HTTPResponseCode.SUCCESS.getCode()) {					
				JSONObject obj = new JSONObject(response.getResponseString());			
				if(obj.getString("status").equalsIgnoreCase("OK")){
					successful = true;
				}
			} else {
				// The error body must carry "code" and "message". If either key is missing,
				// org.json throws JSONException, and the catch below turns that into a
				// SerializationException instead of an APIException.
				JSONObject response = new JSONObject(this.response.getResponseString());
				int errorCode = response.getInt("code");
				String message = response.getString("message");
				throw new APIException(message != null ? message : "server error", this.response.getResponseCode(), errorCode);
			}
		} catch (JSONException e) {
			throw new SerializationException(e.getMessage(), e);
		}	
	}

	@Override
	public void deserializeXML() throws SerializationException, APIException {
		// No implementation for XML
	}

	@Override
	protected void executeInternal() throws Exception {
		
		String privateValue;
			
		// When privacy is null, the request still sends PRIVATE's API value.
		if (privacy != null) {			
			privateValue = privacy.getApiValue();
		} else {			
			privateValue = Album.Privacy.PRIVATE.getApiValue();
		}
		Map<String, String> params = api.getParameters();
		params.put("privacy", privateValue);
		
		// This compares against the field, not the fallback above. So a null privacy sends
		// PRIVATE's value with an empty password, and a non-private level always sends "" even
		// when a password is set.
		if (privacy == Album.Privacy.PRIVATE && this.password != null) {
			params.put("password", this.password);
		} else {
			params.put("password", "");
		}
		
		api.setSubdomain(user.getSubdomain());
		// Username and album path are encoded together as one segment, so the joining slash
		// becomes %2F. For example, "bob" and "trip" give "/album/bob%2Ftrip/privacy".
		String albumPathEncoded = URLEncoder.encode(user.getUsername() + "/" + albumPath, "UTF-8");
		api.setRequestPath("/album/" + albumPathEncoded + "/privacy");
		api.setMethod("post");
		api.setOauthToken(user.getOauthToken());
		api.setOauthTokenSecret(user.getOauthTokenSecret());
		this.response = api.execute();
	}


	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * @param user The user to set
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * @return the albumPath
	 */
	public String getAlbumPath() {
		return albumPath;
	}

	/**
	 * @param albumPath The albumPath to set
	 */
	public void setAlbumPath(String albumPath) {
		this.albumPath = albumPath;
	}

	/**
	 * @return the success
	 */
	public boolean isSuccessful() {
		return successful;
	}

	/**
	 * @param success The success to set
	 */
	public void setSuccessful(boolean success) {
		this.successful = success;
	}

	
	@Override
	public int hashCode() {
		// The hash covers user, albumPath and the parsed flag, but not privacy or password.
		return new HashCodeBuilder(2617, 5737)
				.append(this.user)
				.append(this.albumPath)
				.append(this.successful)
				.toHashCode();	 
	}

	@Override
	public String cacheCode() {
		StandardToStringStyle style = new StandardToStringStyle();
		// Turning off the identity hash keeps the string, and so the md5 cache code, the same for
		// any two instances with equal user and albumPath.
		style.setUseIdentityHashCode(false);
		String toString = new ToStringBuilder(this, style)
				.append(user)
				.append(albumPath)
				.toString();
		
		return md5(toString);
	}
}
