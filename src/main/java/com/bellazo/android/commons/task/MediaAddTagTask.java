/*
 * Adds tags to a media item for a user in the background, with the work split across helpers.
 * createStrategy builds the request from the constructor's user, media and tags, and
 * executeStrategy runs it and records any API error. Only on success are the task's tags replaced
 * by the tags the strategy reports back. Callers check isSuccess, then read getTags or getMessage.
 */
package com.bellazo.android.commons.task;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.MediaAddTagStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.Tag;
import com.bellazo.api.service.model.User;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaAddTagTask extends SimpleAsyncTask {
    
    private static final Logger logger = LoggerFactory.getLogger(MediaAddTagTask.class);

    private User user;
    private Media media;
    /**
     * Holds the tags to send until a run succeeds, then the tags returned by the strategy; after a
     * failure it still holds the input collection.
     */
    private Collection<Tag> tags;
    private boolean success;
    private Exception exception;
    private String message;

    public MediaAddTagTask(User user, Media media, Collection<Tag> tags) {
        this.user = user;
        this.media = media;
        this.tags = tags;
    }

    public Exception getException() {
        return exception;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    public Media getMedia() {
        return media;
    }

    public Collection<Tag> getTags() {
        return tags;
    }

    @Override
    protected void doInBackground() {
        MediaAddTagStrategy strategy = createStrategy();
        success = executeStrategy(strategy);
        if (success) {
            tags = strategy.getTags();
        }
    }

    private MediaAddTagStrategy createStrategy() {
        MediaAddTagStrategy strategy = new MediaAddTagStrategy(user, media);
        strategy.setTags(tags);
        return strategy;
    }

    private boolean executeStrategy(MediaAddTagStrategy strategy) {
        // This local shadows the field; doInBackground stores the returned value in the field.
        boolean success;
        try {
            ApiService service = Host.getInstance().getApiService();
            service.execute(strategy);
            success = true;
        } catch (APIException e) {
            logger.error("Error tagging", e);
            exception = e;
            // Kept apart from exception so a caller can show the text directly; it may be null
            // when the exception has no message.
            message = e.getMessage();
            success = false;
        }
        return success;
    }
}
