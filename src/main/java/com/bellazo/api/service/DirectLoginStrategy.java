/*
 * Logs a user in with a username and password, without the OAuth token exchange. It sends a POST
 * to /login/direct/ followed by the encoded username. preExecute adds the MD5 of the password, a
 * hashed=true flag and an optional device id to the api's parameter map. parseContent reads the
 * reply content and writes the OAuth token, secret, subdomain and username back into the same User
 * object, so the caller's User holds the credentials afterwards.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.exception.APIException;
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

/**
 * A Photobucket API call to perform a direct (non-oauth) user login.
 * 
 * 
 */
public class DirectLoginStrategy extends SimpleStrategy implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(DirectLoginStrategy.class);

    private User user;

    private String uniqueDeviceId;

    /**
     * Creates a new DirectLoginStrategy.
     * 
     * @param user
     *            The user whose password needs verification
     */
    public DirectLoginStrategy(User user) {
        this.user = user;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected String getMethod() {
        return "post";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bellazo.api.service.SimpleStrategy#getRequestPath()
     */
    @Override
    protected String getRequestPath() {
        String encodedUsername;
        try {
            // Only the username goes into the path; for example "a b" is encoded as "a+b".
            encodedUsername = URLEncoder.encode(this.user.getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException("Unsupported encoding", e);
        }
        return "/login/direct/" + encodedUsername;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bellazo.api.service.SimpleStrategy#parseContent(java.lang.Object)
     */
    @Override
    protected void parseContent(Object contentObject) throws APIException, JSONException {
        JSONObject content = (JSONObject) contentObject;

        // The passed-in User is changed in place, and its username is replaced with the server's
        // value; any missing key throws JSONException.
        this.user.setOauthToken(content.getString("oauth_token"));
        this.user.setOauthTokenSecret(content.getString("oauth_token_secret"));
        this.user.setSubdomain(content.getString("subdomain"));
        this.user.setUsername(content.getString("username"));
    }

    @Override
    protected void preExecute() {
        super.preExecute();
        // The password goes out as the md5 helper's digest, and the "hashed" flag below marks it
        // as hashed.
        String passwordMd5 = md5(this.user.getPassword());
        Map<String, String> params = this.api.getParameters();
        params.put("password", passwordMd5);
        params.put("hashed", Boolean.TRUE.toString());

        // The device id is added only after setUniqueDeviceId has been called with a non-null
        // value.
        if (this.uniqueDeviceId != null) {
            params.put("uniqueDeviceId", this.uniqueDeviceId);
        }
    }

    /**
     * @return the uniqueDeviceId
     */
    public String getUniqueDeviceId() {
        return this.uniqueDeviceId;
    }

    /**
     * @param uniqueDeviceId
     *            the uniqueDeviceId to set
     */
    public void setUniqueDeviceId(String uniqueDeviceId) {
        this.uniqueDeviceId = uniqueDeviceId;
    }

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user
     *            the user to set
     */
    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public int hashCode() {
        // Only the user is hashed, so the device id does not affect the value.
        return new HashCodeBuilder(27, 3).append(this.user).toHashCode();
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
        // The User object itself is appended, so the cache code depends on User's string form.
        builder.append(this.user);

        return md5(builder.toString());
    }
}
