package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.io.IOException;
import java.net.URLEncoder;

import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Photobucket API call to delete a media item.
 * 
 * 
 */
public class DeleteMediaStrategy extends Strategy {

    /**
     * the User to perform the request with
     */
    private User user = null;

    /**
     * the Media to delete
     */
    private Media media = null;

    /**
     * Creates a new DeleteMediaStrategy.
     * 
     * @param user
     *            a valid {@link User}
     * @param media
     *            Media to be deleted
     */
    public DeleteMediaStrategy(User user, Media media) {
        this.user = user;
        this.media = media;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 139).append(this.user).append(this.media).toHashCode();
    }

    /**
     * Generate a cache code for this object
     * 
     * @return an MD5 string representing this object
     */
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);

        ToStringBuilder builder = new ToStringBuilder(this, stringStyle);
        builder.append(this.user.getUsername());
        builder.append(this.media.getBrowseUrl());
        builder.append(this.media.getTitle());

        return md5(builder.toString());
    }

    public void deserializeJSON() throws SerializationException, APIException {
        JSONObject json;
        try {
            boolean success = false;
            if (response.getResponseCode() == HTTPResponseCode.SUCCESS.getCode()) {
                // check that there is a status="OK" object in the response
                json = new JSONObject(response.getResponseString());
                String status = json.getString("status");
                if (status.equalsIgnoreCase("OK")) {
                    success = true;
                }
            }
            if (!success) {
                // otherwise.. error response
                json = new JSONObject(response.getResponseString());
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

    /* do nothing */
    @Override
    public void deserializeXML() throws SerializationException, APIException {
    }

    @Override
    protected void executeInternal() throws OAuthMessageSignerException, OAuthExpectationFailedException, IOException,
            Exception {
        this.api.setSubdomain(this.user.getSubdomain());
        this.api.setRequestPath("/media/" + URLEncoder.encode(this.media.getBrowseUrl(), "UTF-8"));
        this.api.setMethod("delete");
        // Token access for authorization
        this.api.setOauthToken(this.user.getOauthToken());
        this.api.setOauthTokenSecret(this.user.getOauthTokenSecret());
        response = api.execute();

    }

    /**
     * @return the user
     */
    public User getUser() {
        return this.user;
    }

    /**
     * @param user
     *            the user to set
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * @return the media item to be deleted
     */
    public Media getMedia() {
        return media;
    }

    /**
     * @param media
     *            to be deleted
     */
    public void setMedia(Media media) {
        this.media = media;
    }
}
