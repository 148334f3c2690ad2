/*
 * Loads one media item by its URL, optionally with like, link and tag details, through the ApiTask
 * hooks. The include flags must be set before the task runs, because createStrategy copies them
 * into the strategy. postStrategyExecute then copies the media, tags, likers, like count and
 * whether the user likes it out of the executed strategy.
 */
package com.bellazo.android.commons.task;

import com.bellazo.api.service.MediaGetStrategy;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.Tag;
import com.bellazo.api.service.model.User;

import java.util.List;

public class MediaGetTask extends ApiTask<MediaGetStrategy> {

	private String mediaUrl;
	private int likeCount;
	private List<String> likers;
	private Media media;
	private List<Tag> tags;
	/**
	 * Null when the task is built with the URL-only constructor, and passed to the strategy as
	 * null.
	 */
	private User user;
	private boolean userLikes;
	/**
	 * All three include flags default to false, so a task with no setter calls passes false for
	 * each to the strategy.
	 */
	private boolean includeLikes;
	private boolean includeLinks;
	private boolean includeTags;

	public MediaGetTask(String mediaUrl) {
		this(null, mediaUrl);
	}

	public MediaGetTask(User user, String mediaUrl) {
		this.user = user;
		this.mediaUrl = mediaUrl;
	}
	
	public boolean getIncludeLikes() {
        return includeLikes;
    }
	
	public void setIncludeLikes(boolean includeLikes) {
        this.includeLikes = includeLikes;
    }
	
	/**
	 * There is no getter for this flag; its value is only read in createStrategy.
	 */
	public void setIncludeLinks(boolean includeLinks) {
	    this.includeLinks = includeLinks;
	}

	public boolean getIncludeTags() {
		return includeTags;
	}

	public void setIncludeTags(boolean includeTags) {
		this.includeTags = includeTags;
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
	
	public String getMediaUrl() {
		return mediaUrl;
	}
	
	public List<Tag> getTags() {
		return tags;
	}
	
	public User getUser() {
		return user;
	}
	
    public boolean getUserLikes() {
        return userLikes;
    }
    
	@Override
	protected MediaGetStrategy createStrategy() {
		MediaGetStrategy strategy = new MediaGetStrategy(user, mediaUrl);
        strategy.setIncludeLikes(includeLikes);
        strategy.setIncludeLinks(includeLinks);
		strategy.setIncludeTags(includeTags);
		return strategy;
	}

	@Override
	protected void postStrategyExecute(MediaGetStrategy strategy) {
	    likers = strategy.getLikers();
        likeCount = strategy.getLikeCount();
		media = strategy.getMedia();
		tags = strategy.getTags();
        userLikes = strategy.getUserLikes();
	}
}
