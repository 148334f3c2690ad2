package com.bellazo.api.service;

import com.bellazo.api.service.model.User;

/**
 * The strategy superclass of all API calls requiring an authentication module reference.
 */
public abstract class SecureStrategy extends SimpleStrategy {

    private static final long serialVersionUID = 5036774638231334584L;

    /**
     * The authentication module to employ during the API call.
     */
    protected transient User user;

    /**
     * @param user
     *          the user making the API call
     */
    public SecureStrategy(User user) {
        // user must be non-null at execute time. It is transient and is not restored after
        // deserialization.
        this.user = user;
    }

    @Override
    protected void preExecute() {
        super.preExecute();

        // Subdomain and the OAuth token pair come from the user on every run.
        api.setSubdomain(user.getSubdomain());
        api.setOauthToken(user.getOauthToken());
        api.setOauthTokenSecret(user.getOauthTokenSecret());
    }
}
