/*
 * Sends a delete request for one album of a user and turns the JSON reply into a success flag.
 * executeInternal fills the inherited api with the recurse parameter, the user's subdomain, the
 * encoded album path, the HTTP method and the user's OAuth token pair, then stores the reply in
 * the inherited response. deserializeJSON reads that stored response, so it only makes sense after
 * executeInternal has run. A success code with status "OK" sets successful, and any other code is
 * raised as an APIException built from the server's error body.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.User;

import java.io.Serializable;
import java.net.URLEncoder;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Strategy for deleting an album or deleting the album and all subalbums and media that it contains.
 */
public class AlbumDeleteStrategy extends Strategy implements Serializable {

    /**
     * Sent as the "recurse" parameter, as "true" or "false"; only the three-argument constructor
     * sets it.
     */
    private boolean recurse = false;
    private User user;
    private Album album;
    /**
     * Stays false until deserializeJSON sees status "OK"; a success code with any other status
     * leaves it false and throws nothing.
     */
    private boolean successful = false;

    public AlbumDeleteStrategy(final User user, final Album album) {
        this.user = user;
        this.album = album;
    }

    public AlbumDeleteStrategy(final User user, final Album album, boolean recurse) {
        this(user, album);
        this.recurse = recurse;
    }

    /**
     * Deserialize the received JSON
     */
    @Override
    public void deserializeJSON() throws SerializationException, APIException {
        try {
            // Only the HTTP status decides which branch runs; the body is parsed as JSON in both
            // branches.
            if (response.getResponseCode() == HTTPResponseCode.SUCCESS.getCode()) {
                // deserialize JSON object
                JSONObject json = new JSONObject(response.getResponseString());
                // The comparison ignores case, so "ok" also counts. A missing "status" key throws
                // JSONException, which surfaces as SerializationException.
                if (json.getString("status").equalsIgnoreCase("OK")) {
                    this.successful = true;
                }

            } else {
                JSONObject json = new JSONObject(response.getResponseString());
                int responseCode = json.getInt("code");
                String message = json.getString("message");
                if (message == null) {
                    message = "server error";
                }
                // Carries the server's message, the HTTP status and the "code" value from the
                // error body.
                throw new APIException(message, response.getResponseCode(), responseCode);
            }
        } catch (JSONException e) {
            // A body that is not JSON, or that lacks "code" or "message", ends up here and is
            // rethrown with the original exception as its cause.
            throw new SerializationException(e.getMessage(), e);
        }
    }

    @Override
    public void deserializeXML() throws SerializationException, APIException {
        // Serialization is not supported for this strategy at this time.
    }

    /**
     * Initiate the deletion of a user's album and subalbums.
     */
    @Override
    protected void executeInternal() throws Exception {

        //Add extra parameter for this strategy
        this.api.getParameters().put("recurse", Boolean.toString(this.recurse));

        //Required parameters for this strategy
        api.setSubdomain(user.getSubdomain());
        // Username and album path are joined with "/" and encoded as one piece, so the slash
        // itself is encoded: "bob" and "trip" give "bob%2Ftrip".
        String albumPath = URLEncoder.encode(user.getUsername() + "/" + album.getPath(), "UTF-8");
        api.setRequestPath("/album/" + albumPath);
        api.setMethod("delete");

        // The request is signed with the album owner's tokens taken from user, not with separate
        // caller credentials.
        api.setOauthToken(user.getOauthToken());
        api.setOauthTokenSecret(user.getOauthTokenSecret());

        // Kept in the inherited field so that deserializeJSON can read it later.
        response = api.execute();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    @Override
    public int hashCode() {
        // Includes successful, so the hash of the same strategy changes once a delete has
        // succeeded.
        return new HashCodeBuilder(21, 67).append(this.user).append(this.album).append(this.successful).toHashCode();
    }

    @Override
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        // With the identity hash turned off, the string depends only on the appended values, so
        // equal user and album give the same cache code.
        stringStyle.setUseIdentityHashCode(false);
        ToStringBuilder builder = new ToStringBuilder(this, stringStyle).append(this.user).append(this.album);
        // The cache key covers user and album only; the recurse flag is not part of it.
        return this.md5(builder.toString());
    }
}
