/*
 * Reads the like state of a media item for a user through the SecureApiTask hooks. createStrategy
 * builds the request from the stored user and media. postStrategyExecute then copies the like
 * count, the likers and whether the viewer likes it out of the executed strategy, and the getters
 * return defaults until that hook has run.
 */
package com.bellazo.android.commons.task;

import com.bellazo.api.service.MediaLikeGetStrategy;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.util.List;

public class MediaLikeGetTask extends SecureApiTask<MediaLikeGetStrategy> {

    private Media media;
    private List<String> likers;
    private int likeCount;
    private boolean viewerLikes;

    public MediaLikeGetTask(User user, Media media) {
        super(user);
        this.media = media;
    }

    public int getLikeCount() {
        return likeCount;
    }
    
    public List<String> getLikers() {
        return likers;
    }
    
    public Media getMedia() {
        return media;
    }
    
    public boolean getViewerLikes() {
        return viewerLikes;
    }
    
    @Override
    protected MediaLikeGetStrategy createStrategy() {
        return new MediaLikeGetStrategy(user, media);
    }

    @Override
    protected void postStrategyExecute(MediaLikeGetStrategy strategy) {
        likeCount = strategy.getLikeCount();
        likers = strategy.getLikers();
        viewerLikes = strategy.getViewerLikes();
    }
}
