/*
 * Stops following an album by sending DELETE to the follow path built in AlbumFollowStrategy. It
 * also sends the subscription id as the "user_subscription_id" parameter. That parameter is added
 * only after the parent's preExecute has set the owner's subdomain. Its cache code is null.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.model.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlbumFollowStopStrategy extends AlbumFollowStrategy {

	private static final long serialVersionUID = 7338032938137994805L;

	private static final Logger logger = LoggerFactory.getLogger(AlbumFollowStopStrategy.class);

    /**
     * Sent as a decimal string in the "user_subscription_id" parameter.
     */
    private int subscriptionId;

    public AlbumFollowStopStrategy(final User user, final User albumOwner, final String albumName,
                                    final int subscriptionId) {
        super(user, albumOwner, albumName);
        this.subscriptionId = subscriptionId;
    }

    public AlbumFollowStopStrategy(final User user, final User albumOwner, final String albumName,
                                   final int subscriptionId, final Type type) {
        super(user, albumOwner, albumName, type);
        this.subscriptionId = subscriptionId;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected String getMethod() {
        return "delete";
    }

    @Override
    protected void preExecute() {
        // The parent runs first, so the owner's subdomain is set before the subscription parameter
        // is added to the same parameter map.
        super.preExecute();
        api.getParameters().put("user_subscription_id", String.valueOf(subscriptionId));
    }

    @Override
    public String cacheCode() {
        return null;
    }
}
