/*
 * Polls the progress of an upload by its id with a GET request and records the stage, encoding
 * progress and media from the reply. executeInternal builds the request from the user's subdomain
 * and tokens and stores the reply in response. deserializeJSON parses that reply and raises
 * APIException for a non-success code or SerializationException for bad JSON. Until a parse
 * succeeds, the stage is INVALID_STAGE, the encoding progress is -1 and the media is null.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadProgressStrategy extends Strategy implements Serializable {
	private User user = null;
	private String uploadProgressId = null;
	private Media media = null;
	/**
	 * INVALID_STAGE and -1 mark values that no reply has set yet.
	 */
	private Stage stage = Stage.INVALID_STAGE;
	private int encodingProgress = -1;

	public UploadProgressStrategy( User u, String progressId )
	{
		super();
		user = u;
		uploadProgressId = progressId;
	}

	@Override
	protected void executeInternal() throws Exception
	{
		api.setSubdomain(user.getSubdomain());
		api.setRequestPath("/uploadprogress/" + uploadProgressId );
		api.setMethod("get");
		api.setOauthToken(user.getOauthToken());
		api.setOauthTokenSecret(user.getOauthTokenSecret());
		response = api.execute();
	}

	@Override
	public void deserializeJSON() throws SerializationException, APIException {
	  try {
			if (response.getResponseCode() == HTTPResponseCode.SUCCESS.getCode())
			{
				JSONObject json = new JSONObject(response.getResponseString());
				// A success body needs content with stage, encoding_progress and media. A missing
				// key throws partway through, and fields already assigned keep their new values.
				// For example, if encoding_progress is missing, stage is already updated.
				JSONObject content = json.getJSONObject( "content" );

				// A stage string the enum does not know becomes INVALID_STAGE instead of an error.
				stage = parseStage( content.getString( "stage" ) );
				encodingProgress = content.getInt( "encoding_progress" );

		        media = Media.fromJson(content.getJSONObject("media"));
			}
			else
			{
				JSONObject response = new JSONObject(this.response.getResponseString());
				int errorCode = response.getInt("code");
				String message = response.getString("message");
				throw new APIException(message != null ? message : "server error", this.response.getResponseCode(), errorCode);
			}
		}
		catch( JSONException e )
		{
			throw new SerializationException(e.getMessage(), e);
		}
	}

	@Override
	public void deserializeXML()
	{
	}

	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * @param u The user to set
	 */
	public void setUser(User u) {
		user = u;
	}

	/**
	 * @return the uploadProgressId
	 */
	public String getUploadProgressId() {
		return uploadProgressId;
	}

	/**
	 * @param id The uploadProgressId to set
	 */
	public void setUploadProgressId(String id) {
		uploadProgressId = id;
	}

	/**
	 * @return the media of the item being uploaded
	 */
	public Media getMedia()
	{
	  return media;
	}

	/**
	 * @return the stage of the photo entity that this is tracking
	 */
	public Stage getStage() {
		return stage;
	}

	/**
	 * @return the encodingProgress of a video
	 */
	public int getEncodingProgress() {
		return encodingProgress;
	}

	@Override
	public int hashCode()
	{
		// The hash includes the parsed stage, progress and media, so it changes after
		// deserializeJSON runs.
		return new HashCodeBuilder( 0x2A, 0x15B )
				.append( user )
				.append( uploadProgressId )
				.append( media )
				.append( stage )
				.append( encodingProgress )
				.toHashCode();
	}

	@Override
	public String cacheCode()
	{
		StandardToStringStyle style = new StandardToStringStyle();
		style.setUseIdentityHashCode( false );
		// The cache key uses only the username and progress id, so user must be non-null here.
		String toString = new ToStringBuilder( this, style )
				.append( user.getUsername() )
				.append( uploadProgressId )
				.toString();

		return md5( toString );
	}

	protected Stage parseStage( String stage )
	{
		// Matches ignoring case against the constant names, so "complete" gives COMPLETE and
		// "done" gives INVALID_STAGE.
		for( Stage s : Stage.values() )
		{
			if( stage.equalsIgnoreCase( s.toString() ) )
			{
				return s;
			}
		}

		return Stage.INVALID_STAGE;
	}

	/**
	 * Mirror used to interpret the photo entity stage of a given image or video.
	 */
	public enum Stage
	{
		/**
		 * INVALID_STAGE is an ordinary constant, so a reply of "invalid_stage" also maps to it.
		 */
		UNKNOWN, ENCODING, COMPLETE, FAILURE, INVALID_STAGE
	}
}
