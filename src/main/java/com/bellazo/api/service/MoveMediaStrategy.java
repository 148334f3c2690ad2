/*
 * Renames a media item, moves it to another album, or both, through one signed PUT on the item's
 * media path. The caller sets a new name, a destination album or both, then runs executeInternal,
 * which rejects a request with neither and sends the name (always) and the album path (when set).
 * deserializeJSON then copies the returned media fields back into the same Media object. That also
 * changes its browse URL, so a later cacheCode gives a different key.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Strategy to move an item from one album to another.
 * Or to rename an item. 
 *
 */
public class MoveMediaStrategy extends Strategy implements Serializable {

	/** The user. */
	private User user = null;
	
	/** The media. */
	private Media media = null;

	/** The new name for this item. Optional, if not supplied then current item name is used. */
	private String newName = null;

	/** The destination album. Null means leave the item where it is.*/
	private Album destinationAlbum = null;

	/**
	 * Instantiates a new Move Media Strategy
	 *
	 * @param user the user
	 * @param media the media
	 */
	public MoveMediaStrategy(User user, Media media) {
		this.user = user;
		this.media = media;
	}

	/**
	 * The default is filled in lazily and stored, so after the first call newName is never null.
	 * Calling this before execute therefore lets the check in executeInternal pass even when no
	 * album is set.
	 */
	public String getNewName() {
		if (newName == null) {
			newName = stripExtension(media.getName());
		}
		return newName;
	}

	public void setNewName(String newName) {
		// Stripping is also applied here, so setNewName("beach.jpg") stores "beach". A null name
		// throws NullPointerException in stripExtension.
		this.newName = stripExtension(newName);
	}

	protected String stripExtension(String name) {
		// Only the last dot counts, and only at index 1 or later: "a.b.png" gives "a.b", ".hidden"
		// stays whole because its dot is at 0, and a name with no dot is returned unchanged.
		int i = name.lastIndexOf('.');
		if (i > 0) {
			name = name.substring(0, i);
		}
		return name;
	}

	public Album getDestinationAlbum() {
		return destinationAlbum;
	}

	public void setDestinationAlbum(Album destinationAlbum) {
		this.destinationAlbum = destinationAlbum;
	}

	protected String getDestinationPath() {
		String destinationPath; 
		if (destinationAlbum == null) {
			destinationPath = null;
		} else {
			String path = destinationAlbum.getPath();
			// Root albums have path "/", which would otherwise add a trailing slash. For username
			// jo, path "/trips" gives "jo/trips" and "/" gives "jo".
			if ("/".equals(path)) {
				path = "";
			}
			destinationPath = user.getUsername() + path;
		}
		return destinationPath;
	}

	public Media getMedia() {
		return media;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(13, 139).
			append(user).
			append(media).
			append(destinationAlbum).
			append(newName).
			toHashCode();
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.service.Strategy#cacheCode()
	 */
	@Override
	public String cacheCode() {
		StandardToStringStyle stringStyle = new StandardToStringStyle();
		stringStyle.setUseIdentityHashCode(false);
		// newName is read directly, so it may still be null here if getNewName was never called.
		// The destination path is appended only when an album is set.
		ToStringBuilder builder = new ToStringBuilder(this, stringStyle).
				append(user.getUsername()).
				append(media.getBrowseUrl()).
				append(newName);
		if (destinationAlbum != null) {
			builder.append(destinationAlbum.getPath());
		}
		return md5(builder.toString());
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.service.Strategy#deserializeJSON()
	 */
	@Override
	public void deserializeJSON() throws SerializationException, APIException {
		try {
			if (response.getResponseCode() == HTTPResponseCode.SUCCESS.getCode()) {
				// The media object sits under content.media, with upload date, name and public
				// flag nested in its _attribs object.
				JSONObject mediaResp = new JSONObject(response.getResponseString()).
						getJSONObject("content").
						getJSONObject("media");

				JSONObject attribs = mediaResp.getJSONObject("_attribs");

				// Fields are written one by one, so a missing key part way through leaves the
				// earlier fields already updated before the SerializationException.
				media.setBrowseUrl(mediaResp.getString("browseurl"));
				media.setUrl(mediaResp.getString("url"));
				media.setThumbUrl(mediaResp.getString("thumb"));
				media.setTitle(mediaResp.getString("title"));
				media.setDescription(mediaResp.getString("description"));

				// The number is passed straight to the Date constructor, which reads it as
				// milliseconds since the epoch.
				media.setUploadDate(new Date(attribs.getLong("uploaddate")));
				media.setName(attribs.getString("name"));
				// Any non-zero value counts as public.
				media.setPublic(attribs.getInt("public") != 0);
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
	 * @see com.bellazo.api.service.Strategy#executeInternal()
	 */
	@Override
	protected void executeInternal() throws OAuthMessageSignerException,
			OAuthExpectationFailedException, IOException, Exception {

		Map<String, String> params = api.getParameters();
		// This check runs before getNewName fills a default, so a request must set at least one of
		// the two explicitly.
		if (newName == null && destinationAlbum == null) {
			throw new IllegalStateException("New name or new destination album must be set");
		}
		params.put("name", getNewName());
		if (destinationAlbum != null) {
			// The album value is the username-prefixed path, not the album path alone.
			params.put("album", getDestinationPath());
		}

		api.setSubdomain(user.getSubdomain());
		String mediaUrl = URLEncoder.encode(media.getBrowseUrl(), "UTF-8");
		api.setRequestPath("/media/" + mediaUrl);
		api.setMethod("put");
		api.setOauthToken(user.getOauthToken());
		api.setOauthTokenSecret(user.getOauthTokenSecret());
		
		response = api.execute();
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.service.Strategy#deserializeXML()
	 */
	@Override
	public void deserializeXML() throws SerializationException, APIException {
	}

}
