/*
 * Removes the given user's like from a media item through the SecureApiTask hooks. createStrategy
 * builds the delete request from the stored user and media, and postStrategyExecute reads nothing
 * back, so the task has no result fields.
 */
package com.bellazo.android.commons.task;

import com.bellazo.api.service.MediaLikeDeleteStrategy;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

public class MediaLikeDeleteTask extends SecureApiTask<MediaLikeDeleteStrategy> {

    private Media media;
    
    public MediaLikeDeleteTask(User user, Media media) {
        super(user);
        this.media = media;
    }
    
    @Override
    protected MediaLikeDeleteStrategy createStrategy() {
        return new MediaLikeDeleteStrategy(user, media);
    }

    @Override
    protected void postStrategyExecute(MediaLikeDeleteStrategy strategy) {
    }
}
