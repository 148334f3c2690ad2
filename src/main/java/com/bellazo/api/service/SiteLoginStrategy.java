/*
 * Produces a signed site-login URL for a user without sending any request. execute replaces the
 * usual Strategy flow. It sets the login path, GET method, redirect parameters and the user's
 * OAuth token, asks the endpoint for a signed request, and folds its Authorization header into a
 * query string. executeInternal throws and both deserialize methods are empty, so getSignedUrl
 * holds the only result.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.LoginException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.User;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * @see User
 */
public class SiteLoginStrategy extends Strategy implements Serializable {

    private String redirectUrl = new String();
    private boolean redirect = false;
    private User user = null;
    private String signedUrl = new String();

    /**
     * A null or empty redirectUrl leaves redirect false and the URL empty, so no redirecturl
     * parameter is sent.
     */
    public SiteLoginStrategy(User user, String redirectUrl) {
        this.user = user;
        if (redirectUrl != null && !redirectUrl.equals("")) {
            this.redirectUrl = redirectUrl;
            this.redirect = true;
        }
    }
    
    public SiteLoginStrategy(User user) {
        this(user,null);
    }

    @Override
    public void execute() throws APIException {

        Map<String,String> params = api.getParameters();
        // The redirect flag is always sent, as "true" or "false".
        params.put("redirect", String.valueOf(redirect));
        if (redirect) {
            params.put("redirecturl", redirectUrl);
        }
        api.setRequestPath("/sitelogin");
        api.setMethod(METHOD_GET);
        api.setOauthToken(user.getOauthToken());
        api.setOauthTokenSecret(user.getOauthTokenSecret());
        try {
            // Build the signed URL from the OAuth header instead of sending the request
            HttpRequestBase request = api.getSignedRequest();
            // Only the first Authorization header is read; the text after its first space holds
            // the OAuth values.
            String headerString = request.getHeaders("Authorization")[0].getValue();
            // Commas become ampersands and quotes are dropped, so a header like OAuth a="1",b="2"
            // yields a=1&b=2.
            String oauthString = headerString.substring(headerString.indexOf(" ") + 1).replaceAll(",","&").replaceAll("\"", "");
            // The OAuth pairs are joined to the request URI with an ampersand to form the returned
            // URL.
            signedUrl = request.getRequestLine().getUri() + "&" + oauthString;
        } catch (Exception e) {
            // Any failure while signing or reading the header, including a missing header, becomes
            // an APIException.
            throw new APIException(e.getMessage(),e);
        }
    }
    
    @Override
    protected void executeInternal() throws Exception {
        throw new Exception("Method executeInternal not supported");
    }

    @Override
    public void deserializeJSON() throws SerializationException, LoginException {
    }

    @Override
    public void deserializeXML() throws SerializationException {
    }

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * @return the signedUrl
     */
    public String getSignedUrl() {
        return signedUrl;
    }

    /**
     * @param signedUrl the signedUrl to set
     */
    public void setSignedUrl(String signedUrl) {
        this.signedUrl = signedUrl;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(21, 29).
            append(user).
            append(signedUrl).
            append(redirect).
            append(redirectUrl).
            toHashCode();
    }

    @Override
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);

        ToStringBuilder tsb = new ToStringBuilder(this, stringStyle);

        tsb.
            append(user).
            append(signedUrl).
            append(redirect).
            append(redirectUrl);

        return md5(tsb.toString());
    }
}
