/*
 * Adds one tag, given as text and an optional URL, to a media item in the background through the
 * host's API service. doInBackground builds a strategy carrying a one-element tag list and
 * executes it. On success, it records the id of the first tag the strategy reports and overwrites
 * tagText and tagUrl with that tag's values. On an APIException, the exception and its message are
 * stored, success stays false and the tag fields keep their constructor values.
 */
package com.bellazo.android.commons.task;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.MediaAddTagStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.Tag;
import com.bellazo.api.service.model.TagImpl;
import com.bellazo.api.service.model.User;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagMediaTask extends SimpleAsyncTask {
    private static final Logger logger = LoggerFactory.getLogger(TagMediaTask.class);
    
    private User user;
    private Media media;
    private String tagText;
    private String tagUrl;
    
    private String tagId;
    private Exception exception;
    private boolean success;
    private String message;
    
    public TagMediaTask(User user, Media media, String tagText) {
        // The three-argument form leaves the tag URL null.
        this(user, media, tagText, null);
    }
    
    public TagMediaTask(User user, Media media, String tagText, String tagUrl) {
        this.user = user;
        this.media = media;
        this.tagText = tagText;
        this.tagUrl = tagUrl;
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
    
    public String getTagText() {
        return tagText;
    }
    
    public String getTagUrl() {
        return tagUrl;
    }   
     
    public String getTagId() {
        return tagId;
    }

    @Override
    protected void doInBackground() {
        MediaAddTagStrategy strategy = createStrategy();
        success = executeStrategy(strategy);
        if (success) {
            // Only the first returned tag is read. An empty tag collection after success would
            // throw NoSuchElementException from next().
            Tag tag = strategy.getTags().iterator().next();
            tagId = tag.getId();
            tagText = tag.getText();
            tagUrl = tag.getUrl();
        }
    }

    private MediaAddTagStrategy createStrategy() {
        MediaAddTagStrategy strategy;
        strategy = new MediaAddTagStrategy(user, media);
        strategy.setMedia(media);
        // The explicit <Tag> type argument makes this a List<Tag> rather than a List<TagImpl>, as
        // setTags takes it.
        strategy.setTags(Collections.<Tag>singletonList(new TagImpl(tagText, tagUrl)));
        return strategy;
    }
        
    private boolean executeStrategy(MediaAddTagStrategy strategy) {
        boolean success;
        try {
            ApiService service = Host.getInstance().getApiService();
            service.execute(strategy);
            success = true;
        } catch (APIException e) {
            logger.error("Error tagging", e);
            // tagId stays null on failure, since it is assigned only after a successful execute.
            exception = e;
            message = e.getMessage();
            success = false;
        }
        return success;
    }
}
