/*
 * Starts following an album by sending a POST. The request path, subdomain and reply parsing all
 * come from AlbumFollowStrategy; this class only supplies its logger, the HTTP method and a null
 * cache code.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.model.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlbumFollowStartStrategy extends AlbumFollowStrategy {

    private static final long serialVersionUID = -7971798470080341430L;
	private static final Logger logger = LoggerFactory.getLogger(AlbumFollowStartStrategy.class);

    public AlbumFollowStartStrategy(final User user, final User albumOwner, final String albumName) {
        super(user, albumOwner, albumName);
    }

    public AlbumFollowStartStrategy(final User user, final User albumOwner, final String albumName,
                                    final Type type) {
        super(user, albumOwner, albumName, type);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected String getMethod() {
        // Sending POST to the follow path starts following; AlbumFollowStopStrategy sends DELETE
        // to the same path.
        return "post";
    }

    @Override
    public String cacheCode() {
        return null;
    }
}
