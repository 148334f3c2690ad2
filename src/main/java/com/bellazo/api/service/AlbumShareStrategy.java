/*
 * Shares one album of a user to the social services chosen in the base strategy and can attach a
 * message. executeInternal builds the path from the encoded album path and the service segment
 * from encodeServices. It then sets the user's subdomain and OAuth tokens, sends a POST and stores
 * the reply in the inherited response. No XML parsing is done, and the cache code is null.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.User;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

public class AlbumShareStrategy extends BaseShareStrategy {
    private static final long serialVersionUID = 7017860368954546173L;

    private User user;
    private Album album;

    public AlbumShareStrategy(final User user, final Album album, final String message) {
        super(message);
        this.user = user;
        this.album = album;
    }

    @Override
    protected void executeInternal() throws OAuthMessageSignerException, OAuthExpectationFailedException,
            IOException, Exception {
        // Username and album path are encoded together, so "bob" and "trip" give "bob%2Ftrip".
        String albumPath = URLEncoder.encode(user.getUsername() + "/" + album.getPath(), "UTF-8");
        String services = encodeServices();
        api.setSubdomain(user.getSubdomain());
        // The services segment is appended as returned by encodeServices, for example
        // "/album/bob%2Ftrip/share/" followed by that value.
        api.setRequestPath("/album/" + albumPath + "/share/" + services);
        api.setMethod("post");
        api.setOauthToken(user.getOauthToken());
        api.setOauthTokenSecret(user.getOauthTokenSecret());
        Map<String, String> parameters = api.getParameters();
        // A null or empty message is left out of the request entirely instead of being sent as an
        // empty value.
        if (message != null && message.length() > 0) {
            parameters.put("message", message);
        }

        response = api.execute();
    }

    @Override
    public void deserializeXML() throws SerializationException, APIException {
    }

    @Override
    public String cacheCode() {
        return null;
    }
}
