/*
 * Builds a GET request for a user's profile and parses the reply into a User object. The target
 * user (forUser) drives both the request path and the parse. The optional acting user (asUser)
 * replaces the api's subdomain and OAuth credentials before the call, and its username also goes
 * into the cache key. parseContent hands the reply to User.fromJson together with both users, and
 * getUserInfo returns the same forUser object that was passed there.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.model.User;

import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the profile information of a user, optionally on behalf of another authenticated user.
 */
public class UserInfoStrategy extends SimpleStrategy {
    /**
     * serial ID
     */
    private static final long serialVersionUID = 8788054802899980815L;
    private static final Logger logger = LoggerFactory.getLogger(UserInfoStrategy.class);

    /**
     * Optional user the request runs as; when it is null, the credentials the superclass sets are
     * kept.
     */
    private User asUser;
    private User forUser;

    public UserInfoStrategy(String forUsername) {
        this(null, forUsername);
    }

    public UserInfoStrategy(User forUser) {
        this(null, forUser);
    }

    public UserInfoStrategy(User asUser, User forUser) {
        this.asUser = asUser;
        this.forUser = forUser;
    }

    public UserInfoStrategy(User asUser, String forUsername) {
        this.asUser = asUser;
        // Only the username is set, which is all that getRequestPath and cacheCode read.
        forUser = new User();
        forUser.setUsername(forUsername);
    }

    public User getUserInfo() {
        return forUser;
    }

    @Override
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        // With the identity hash off, the built string depends only on the appended values, so
        // equal requests from different instances give the same key.
        stringStyle.setUseIdentityHashCode(false);
        ToStringBuilder builder = new ToStringBuilder(this, stringStyle);

        // The acting user's name is included, so the same profile fetched by different users gets
        // separate keys.
        if (asUser != null) {
            builder.append(asUser.getUsername());
        }
        builder.append(forUser.getUsername());

        return md5(builder.toString());
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected String getMethod() {
        return "get";
    }

    @Override
    protected String getRequestPath() {
        StringBuilder sb = new StringBuilder();
        sb.append("/user");
        // A null username gives "/user"; "bob" gives "/user/bob".
        if (forUser.getUsername() != null) {
            sb.append('/');
            sb.append(forUser.getUsername());
        }
        return sb.toString();
    }

    @Override
    protected void parseContent(Object contentObject) throws JSONException {
        JSONObject content = (JSONObject) contentObject;
        User.fromJson(content, asUser, forUser);
    }

    @Override
    protected void preExecute() {
        super.preExecute();
        if (asUser != null) {
            api.setSubdomain(asUser.getSubdomain());
            api.setOauthToken(asUser.getOauthToken());
            api.setOauthTokenSecret(asUser.getOauthTokenSecret());
        }
    }
}
