/*
 * Posts a comment by the given user on the given media in the background and keeps the created
 * comment that the strategy reports. The caller checks isSuccess first. On success getComment
 * holds the result; otherwise getException holds the API error and the comment stays null.
 */
package com.bellazo.android.commons.task;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.MediaAddCommentStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Comment;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaAddCommentTask extends SimpleAsyncTask {
    private static final Logger logger = LoggerFactory.getLogger(MediaAddCommentTask.class);

    private User user;
    private Media media;
    private String commentText;
    
    private boolean success;
    private Exception exception;
    private Comment comment;
    
    public MediaAddCommentTask(User user, Media media, String commentText) {
        this.user = user;
        this.media = media;
        this.commentText = commentText;
    }
    
    public Comment getComment() {
        return comment;
    }
    
    public Exception getException() {
        return exception;
    }
    
    public Media getMedia() {
        return media;
    }
    
    public User getUser() {
        return user;
    }
    
    public boolean isSuccess() {
        return success;
    }

    @Override
    protected void doInBackground() {
        // Only APIException is caught; any other exception from building or running the strategy
        // leaves this method uncaught, and success keeps its default false.
        try {
            MediaAddCommentStrategy strategy = new MediaAddCommentStrategy(user, media, commentText);
            Host.getInstance().getApiService().execute(strategy);
    
            // Read only after execute returns, and success is set last, so a true flag always
            // comes after the comment has been assigned.
            comment = strategy.getComment();
            success = true;
        } catch (APIException e) {
            logger.error("Request failure: " + e.getMessage(), e);
            success = false;
            exception = e;
        }        
    }
}
