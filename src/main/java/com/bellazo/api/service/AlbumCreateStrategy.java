/*
 * Creates a new album under a parent album with a POST. The request path comes from the username
 * and the parent's path, preExecute adds the new name and info=true, and parseContent turns the
 * returned JSON into an Album and marks success. The album-exists error code becomes an
 * AlbumExistsException that carries the server's suggested name; every other error goes to the
 * parent's handling.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.AlbumExistsException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.User;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlbumCreateStrategy extends SecureStrategy implements Serializable {
    /**
     * JSON response code that interpretError maps to AlbumExistsException.
     */
    public static final int ERROR_ALBUM_EXISTS = 116;

    private static final Logger logger = LoggerFactory.getLogger(AlbumCreateStrategy.class);
    private Album parentAlbum;
    private Album album;
    private String newAlbumName;
    private boolean successful;

    /**
     * Leaves newAlbumName null until setNewAlbumName is called; preExecute puts whatever it holds
     * as the name parameter.
     */
    public AlbumCreateStrategy(User user, Album parentAlbum) {
        super(user);
        this.parentAlbum = parentAlbum;
    }

    public AlbumCreateStrategy(User user, Album parentAlbum, String newAlbumName) {
        super(user);
        this.parentAlbum = parentAlbum;
        this.newAlbumName = newAlbumName;
    }

    @Override
    protected String getMethod() {
        return "post";
    }

    @Override
    protected String getRequestPath() {
        String albumPath;
        try {
            // A root parent gives just the username with a trailing slash. The whole segment is
            // URL-encoded, so the slash becomes %2F: user bob gives /album/bob%2F.
            if (parentAlbum.getPath().equals(Album.ROOT_ALBUM.getPath())) {
                albumPath = URLEncoder.encode(user.getUsername() + "/", "UTF-8");
            } else {
                albumPath = URLEncoder.encode(user.getUsername() + "/" + parentAlbum.getPath(), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return "/album/" + albumPath;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void interpretError(int httpResponseCode, int jsonResponseCode, String message,
                                  JSONObject json) throws APIException {
        if (jsonResponseCode == ERROR_ALBUM_EXISTS) {
            String suggestion = null;
            // extras is optional; without it the suggestion stays null.
            JSONObject extras = json.optJSONObject("extras");
            if (extras != null) {
                suggestion = extras.optString("suggestion");
            }
            throw new AlbumExistsException(message, httpResponseCode, jsonResponseCode, suggestion);
        }
        // Reached only for codes other than ERROR_ALBUM_EXISTS, because that branch always throws.
        super.interpretError(httpResponseCode, jsonResponseCode, message, json);
    }

    @Override
    protected void preExecute() {
        super.preExecute();

        Map<String, String> params = api.getParameters();
        params.put("name", newAlbumName);
        params.put("info", Boolean.TRUE.toString());
    }

    @Override
    protected void parseContent(Object contentObject) throws JSONException {
        JSONObject jsonAlbum = (JSONObject)contentObject;
        album = new Album();
        album.setId(jsonAlbum.getInt("id"));
        album.setName(jsonAlbum.getString("title"));
        album.setPrivacy(Album.Privacy.fromString(jsonAlbum.getString("privacy")));
        String name = jsonAlbum.getString("name");
        // Drops everything before the first slash but keeps the slash: bob/trips/paris gives
        // /trips/paris, and a name with no slash is kept whole.
        int firstSlash = name.indexOf('/');
        String path = firstSlash == -1 ? name : name.substring(firstSlash);
        album.setPath(path);
        // Set only after every field has parsed; a JSONException above leaves it false.
        successful = true;
    }

    public Album getParentAlbum() {
        return parentAlbum;
    }

    public void setParentAlbum(Album parentAlbum) {
        this.parentAlbum = parentAlbum;
    }

    public Album getAlbum() {
        return album;
    }

    public String getNewAlbumName() {
        return newAlbumName;
    }

    public void setNewAlbumName(String newAlbumName) {
        this.newAlbumName = newAlbumName;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    /**
     * Unlike cacheCode, this includes successful, so the hash changes once a parse succeeds.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(21, 67)
            .append(user)
            .append(parentAlbum)
            .append(newAlbumName)
            .append(successful)
            .toHashCode()
            ;
    }

    @Override
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);
        // Uses user, parent album and new name but not successful, so the key is the same before
        // and after execution.
        return md5(new ToStringBuilder(this, stringStyle)
            .append(user)
            .append(parentAlbum)
            .append(newAlbumName)
            .toString()
            );
    }

}
