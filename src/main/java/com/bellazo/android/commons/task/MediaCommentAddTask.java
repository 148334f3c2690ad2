/*
 * Posts a comment on a media item as the given user through the SecureApiTask hooks.
 * createStrategy builds the request from the stored user, media and text, and postStrategyExecute
 * copies the created comment out of the strategy it is handed.
 */
package com.bellazo.android.commons.task;

import com.bellazo.api.service.MediaAddCommentStrategy;
import com.bellazo.api.service.model.Comment;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

public class MediaCommentAddTask extends SecureApiTask<MediaAddCommentStrategy> {
    
    private String commentText;
    private Comment comment;
    private Media media;
    
    public MediaCommentAddTask(User user, Media media, String commentText) {
        super(user);
        this.media = media;
        this.commentText = commentText;
    }
    
    public Comment getComment() {
        return comment;
    }

    public String getCommentText() {
        return commentText;
    }
    
    public Media getMedia() {
        return media;
    }
    
    @Override
    protected MediaAddCommentStrategy createStrategy() {
        return new MediaAddCommentStrategy(user, media, commentText);
    }

    @Override
    protected void postStrategyExecute(MediaAddCommentStrategy strategy) {
        // The comment stays null until this hook runs with the executed strategy.
        comment = strategy.getComment();
    }
}
