/*
 * Holds the shared request setup and reply parsing for following or unfollowing an album;
 * subclasses choose the HTTP method and logger. The request path joins the encoded album name with
 * the value of the chosen Type, and preExecute points the api at the album owner's subdomain.
 * parseContent reads the "upload_approve" object of the reply into a map from Type to Boolean,
 * which callers read through getFollowingStatus.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.model.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AlbumFollowStrategy extends SecureStrategy {

    private static final long serialVersionUID = -982580849175838676L;
    
    /**
     * Only its subdomain is used, which sends the request to the owner's host while the parent is
     * built from the acting user.
     */
    private User albumOwner;
    private String albumName;
    private Type type;
    /**
     * Stays null until parseContent gets non-null content; a later call with null content leaves
     * the previous map in place.
     */
    private Map<Type, Boolean> followingStatus;

    public AlbumFollowStrategy(final User user, final User albumOwner, final String albumName) {
        // With no type given, the follow request targets ALBUM_MODULE.
        this(user, albumOwner, albumName, Type.ALBUM_MODULE);
    }

    public AlbumFollowStrategy(final User user, final User albumOwner, final String albumName,
                                  final Type type) {
        super(user);
        this.albumOwner = albumOwner;
        this.albumName = albumName;
        this.type = type;
    }

    @Override
    protected String getRequestPath() {
        try {
            // For example, album name "trip/day1" with ALBUM_MODULE gives
            // "/album/trip%2Fday1/follow/album_module".
            return "/album/" + URLEncoder.encode(albumName, "UTF-8") + "/follow/" + type.getValue();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void parseContent(final Object contentObject) throws JSONException {
        if (contentObject == null) {
            getLogger().warn("Did not recieve any content");
        } else {
            JSONObject content = (JSONObject) contentObject;
            // Only the nested "upload_approve" object is read; a missing key throws JSONException.
            JSONObject uploadApproveResponse = content.getJSONObject(Type.UPLOAD_APPROVE.getValue());

            followingStatus = new HashMap<Type, Boolean>(uploadApproveResponse.length());
            Type type;
            Iterator<?> iter = uploadApproveResponse.keys();
            String key;
            String value;
            while (iter.hasNext()) {
                key = (String) iter.next();
                // An unknown key throws IllegalArgumentException, which is not a JSONException and
                // so passes straight out of parseContent.
                type = Type.fromValue(key);
                value = uploadApproveResponse.getString(key);
                // Boolean.parseBoolean returns true only for "true" in any case; any other string
                // becomes false.
                followingStatus.put(type, Boolean.parseBoolean(value));
            }
        }
    }

    @Override
    protected void preExecute() {
        super.preExecute();
        // Uses the album owner's subdomain, not the acting user's.
        api.setSubdomain(albumOwner.getSubdomain());
    }

    public Map<Type, Boolean> getFollowingStatus() {
        return followingStatus;
    }

    public static enum Type {
        ALBUM_MODULE("album_module"),
        EMAIL("email"),
        COMMENT("comment"),
        COMMENT_APPROVE("comment_approve"),
        STATS("stats"),
        UPLOAD_APPROVE("upload_approve");

        private String value;

        private Type(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * A linear, case-sensitive scan over all constants that rejects unknown values instead of
         * returning null.
         */
        public static Type fromValue(final String value) {
            Type result = null;
            for (Type type : values()) {
                if (type.getValue().equals(value)) {
                    result = type;
                    break;
                }
            }

            if (result == null) {
                throw new IllegalArgumentException("Unknown type: " + value);
            }

            return result;
        }

    }

}
