/*
 * Loads the tags attached to a media item for a user on a background thread through the shared API
 * service. Results are copied out of the strategy only after execute returns. An APIException is
 * logged and stored instead, leaving tags null and success false.
 */
package com.bellazo.android.commons.task;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.MediaGetTagStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.Tag;
import com.bellazo.api.service.model.User;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaGetTagTask extends SimpleAsyncTask {
    private static final Logger logger = LoggerFactory.getLogger(MediaGetTagTask.class);
    

    private User user;
    private Media media;
    
    private boolean success;
    private Exception exception;
    /**
     * Null until a successful run; after that it holds the list the strategy returned.
     */
    private List<Tag> tags;
    
    
    public MediaGetTagTask(User user, Media media) {
        this.user = user;
        this.media = media;
    }
    
    
    public Exception getException() {
        return exception;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public Media getMedia() {
        return media;
    }
    
    
    public List<Tag> getTags() {
        return tags;
    }
    
    public User getUser() {
        return user;
    }

    
    @Override
    protected void doInBackground() {
        // Other exception types are not caught here and propagate out of doInBackground.
        try {
            MediaGetTagStrategy strategy = new MediaGetTagStrategy(user, media);
            Host.getInstance().getApiService().execute(strategy);
            
            tags = strategy.getTags();
            success = true;
        } catch (APIException e) {
            logger.error("Request failure: " + e.getMessage(), e);
            success = false;
            exception = e;
        }
        
    }
}
