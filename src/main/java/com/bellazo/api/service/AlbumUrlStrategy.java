/*
 * Fetches the URL details of one album with a GET request signed with the user's OAuth token and
 * secret, and turns the JSON reply into an AlbumUrl. executeInternal sets the subdomain, request
 * path, method and tokens on the shared api and stores the response. deserializeJSON must run
 * after that, because it reads the stored response. A non-success HTTP code becomes an
 * UploadException, and malformed JSON becomes a SerializationException. getAlbumUrl returns null
 * until a successful reply has been deserialized.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.exception.UploadException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.AlbumUrl;
import com.bellazo.api.service.model.User;

import java.io.Serializable;
import java.net.URLEncoder;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Photobucket API call to retrieve the URL for a specific album.
 * 
 * 
 */
public class AlbumUrlStrategy extends Strategy implements Serializable {
    private static final long serialVersionUID = 4482079521188494142L;

    /**
     * the User to perform the request with
     */
    private User user;

    /**
     * the Album to use in the request
     */
    private Album album;

    /**
     * the result from the request
     */
    private AlbumUrl albumUrl;

    /**
     * Creates a new AlbumUrlStrategy.
     * 
     * @param user
     *            a valid {@link User}
     * @param album
     *            the album
     */
    public AlbumUrlStrategy(User user, Album album) {
        this.user = user;
        this.album = album;
    }

    public void deserializeJSON() throws SerializationException, APIException {
        JSONObject json;
        try {
            // Any code other than the success code is treated as an error, but the body must still
            // be JSON with "code" and "message", or the JSONException is turned into a
            // SerializationException.
            if (this.response.getResponseCode() != HTTPResponseCode.SUCCESS.getCode()) {
                // error response
                json = new JSONObject(this.response.getResponseString());
                int responseCode = json.getInt("code");
                String message = json.getString("message");
                throw new UploadException(message, this.response.getResponseCode(), responseCode);
            } else {
                // successful response
                json = new JSONObject(this.response.getResponseString());
                System.out.println("****" + this.response.getResponseString());
                JSONObject content = json.getJSONObject("content");
                // The reply must hold content.path and a content.subdomain object with album,
                // image, api and feed keys; a missing key throws JSONException.
                JSONObject jsonSubdomain = content.getJSONObject("subdomain");

                String albumPath = content.getString("path");

                // A new AlbumUrl is made on each successful deserialization and replaces any
                // earlier result.
                this.albumUrl = new AlbumUrl();
                this.albumUrl.setAlbumPath(albumPath);
                this.albumUrl.setAlbumSubdomain(jsonSubdomain.getString("album"));
                this.albumUrl.setImageSubdomain(jsonSubdomain.getString("image"));
                this.albumUrl.setApiSubdomain(jsonSubdomain.getString("api"));
                this.albumUrl.setFeedSubdomain(jsonSubdomain.getString("feed"));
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
    protected void executeInternal() throws Exception {
        // The request is sent to the user's own subdomain, not to a default host.
        this.api.setSubdomain(this.user.getSubdomain());

        // The path is encoded as one segment, so "bob" and "trips" produce
        // "/album/bob%2Ftrips/url".
        String albumPath = URLEncoder.encode(this.user.getUsername() + "/" + this.album.getPath(), "UTF-8");

        this.api.setRequestPath("/album/" + albumPath + "/url");
        this.api.setMethod("get");
        this.api.setOauthToken(this.user.getOauthToken());
        this.api.setOauthTokenSecret(this.user.getOauthTokenSecret());
        // The response is kept for deserializeJSON, which reads it later.
        this.response = this.api.execute();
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
     * @return the album
     */
    public Album getAlbum() {
        return album;
    }

    /**
     * @param album
     *            the album to set
     */
    public void setAlbum(Album album) {
        this.album = album;
    }

    /**
     * @return the albumUrl
     */
    public AlbumUrl getAlbumUrl() {
        return this.albumUrl;
    }

    @Override
    public int hashCode() {
        // albumUrl is part of the hash, so the value changes once a reply has been deserialized.
        return new HashCodeBuilder(223, 415).append(this.user).append(this.album).append(this.albumUrl).toHashCode();
    }

    /**
     * Generate a cache code for this object
     * 
     * @return an MD5 string representing this object
     */
    public String cacheCode() {
        // With identity hash codes turned off, the built string depends only on the appended
        // values, so two instances for the same username, album path and result give the same MD5.
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);

        ToStringBuilder builder = new ToStringBuilder(this, stringStyle);
        builder.append(this.user.getUsername());
        builder.append(this.album.getPath());
        // The result is part of the key, so the cache code before a request differs from the one
        // after it.
        builder.append(this.albumUrl);

        return md5(builder.toString());
    }
}
