/*
 * Fetches the comments of a media item for a user in the background and keeps both the comment
 * list and the total count reported by the strategy. On an API error it logs, stores the exception
 * and leaves comments null and the count at zero. Callers check isSuccess before reading the
 * results.
 */
package com.bellazo.android.commons.task;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.MediaCommentsStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Comment;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaGetCommentTask extends SimpleAsyncTask {
    private static final Logger logger = LoggerFactory.getLogger(MediaGetCommentTask.class);

    private User user;
    private Media media;
    
    private boolean success;
    private Exception exception;
    private List<Comment> comments;
    /**
     * Taken from the strategy's total count, not computed from the size of the list.
     */
    private int commentCount;
    
    public MediaGetCommentTask(User user, Media media) {
        this.user = user;
        this.media = media;
    }
    
    public int getCommentCount() {
        return commentCount;
    }
    
    public List<Comment> getComments() {
        return comments;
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
        // Only APIException is caught; other exceptions leave this method without setting success
        // or exception.
        try {
            MediaCommentsStrategy strategy = new MediaCommentsStrategy(user, media);
            Host.getInstance().getApiService().execute(strategy);

            // Both results are read only after execute returns, and success is set after them.
            commentCount = strategy.getTotalCount();
            comments = strategy.getComments();
            success = true;
        } catch (APIException e) {
            logger.error("Request failure: " + e.getMessage(), e);
            success = false;
            exception = e;
        }
    }
}
