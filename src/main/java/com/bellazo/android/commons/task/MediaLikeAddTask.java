/*
 * Adds a like by the given user to a media item through the SecureApiTask hooks. createStrategy
 * builds the request, and postStrategyExecute reads nothing back, so this task exposes no result
 * of its own.
 */
package com.bellazo.android.commons.task;

import com.bellazo.api.service.MediaLikeAddStrategy;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

public class MediaLikeAddTask extends SecureApiTask<MediaLikeAddStrategy> {
    
    private Media media;
    
    public MediaLikeAddTask(User user, Media media) {
        super(user);
        this.media = media;
    }
    
    @Override
    protected MediaLikeAddStrategy createStrategy() {
        return new MediaLikeAddStrategy(user, media);
    }

    @Override
    protected void postStrategyExecute(MediaLikeAddStrategy strategy) {
    }
}
