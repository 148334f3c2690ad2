/*
 * Runs a share strategy that the caller has already built and configured. createStrategy hands
 * back that same instance on every call, and nothing is read from it afterwards.
 */
package com.bellazo.android.commons.task;

import com.bellazo.api.service.MediaShareStrategy;
import com.bellazo.api.service.model.User;

public class MediaShareTask extends SecureApiTask<MediaShareStrategy> {
    
    private MediaShareStrategy strategy;
    
    public MediaShareTask(User user, MediaShareStrategy strategy) {
        super(user);
        this.strategy = strategy;
    }

    @Override
    protected MediaShareStrategy createStrategy() {
        return strategy;
    }

    @Override
    protected void postStrategyExecute(MediaShareStrategy strategy) {
    }
}
