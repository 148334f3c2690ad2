/*
 * Disconnects a named sharing service from a user's account by sending a signed DELETE to that
 * user's share path, then reads the JSON reply to set a success flag. executeInternal copies
 * subdomain and OAuth token from the user, builds the path and stores the response.
 * deserializeJSON then either marks success or raises an APIException built from the reply's code
 * and message. Any JSON parse failure becomes a SerializationException.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.User;

import java.io.Serializable;
import java.net.URLEncoder;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see User
 */
public class ShareConnectionDeleteStrategy extends Strategy implements Serializable {

    /**
     * Becomes true only when the reply has the success code and its status equals OK, ignoring
     * case; nothing here resets it to false.
     */
    private boolean successful = false;
    private User user;
    private String service;

    public ShareConnectionDeleteStrategy(User user, String service) {
        this.user = user;
        this.service = service;
    }

    @Override
    public void deserializeJSON() throws SerializationException, APIException {
        try {
            // Only the success code counts as a normal reply; every other code is read as a JSON
            // error body.
            if (response.getResponseCode() == HTTPResponseCode.SUCCESS.getCode()) {

                JSONObject json = new JSONObject(response.getResponseString());
                String status = json.getString("status");

                if (status.equalsIgnoreCase("OK")) {
                    successful = true;
                }
            }
            else {
                // APIException deserialization
                JSONObject json = new JSONObject(response.getResponseString());
                int responseCode = json.getInt("code");
                String message = json.getString("message");
                if (message == null) {
                    message = "server error";
                }
                // Carries both the HTTP code and the code from the JSON body, so
                // Strategy.filterAndThrow, called from deserialize, can turn body code 7 into an
                // AuthenticationException.
                throw new APIException(message, response.getResponseCode(), responseCode);
            }
        } catch (JSONException e) {
            throw new SerializationException(e.getMessage(),e);
        }
    }

    @Override
    public void deserializeXML() throws SerializationException, APIException {
    }

    @Override
    protected void executeInternal() throws Exception {
        api.setSubdomain(user.getSubdomain());
        // The service is lowercased and the username UTF-8 URL-encoded; user "a b" with service
        // "Mail" gives /user/a+b/share/mail.
        String lcService = service.toLowerCase();
        String requestPath = "/user/" + URLEncoder.encode(user.getUsername(), "UTF-8") + "/share/" + lcService;
        api.setRequestPath(requestPath);
        api.setMethod(METHOD_DELETE);
        api.setOauthToken(user.getOauthToken());
        api.setOauthTokenSecret(user.getOauthTokenSecret());
        response = api.execute();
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
     * @return the service to disconnect
     */
    public String getService() {
        return service;
    }

    /**
     * @param service the name of the service to disconnect
     */
    public void setService(String service) {
        this.service = service;
    }

    /**
     * @return the successful
     */
    public boolean isSuccessful() {
        return successful;
    }

    /**
     * @param successful the successful to set
     */
    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(21, 67).append(user).append(service).append(successful).toHashCode();
    }

    /**
     * Keys the cache on user and service only, leaving out the success flag that hashCode also
     * mixes in.
     */
    @Override
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);

        ToStringBuilder tsb = new ToStringBuilder(this, stringStyle);

        tsb.
            append(user).
            append(service);

        return md5(tsb.toString());
    }
}
