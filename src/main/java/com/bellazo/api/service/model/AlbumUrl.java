/*
 * Holds an album path and four subdomain strings, and builds a share link from them. Only
 * getShareUrl combines fields. toString lists all five without an identity hash code.
 */
package com.bellazo.api.service.model;

import java.io.Serializable;

import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;

public class AlbumUrl implements Serializable {
	private static final String PROD_DOMAIN = "bellazo.com";
	
	private String albumPath;
	private String albumSubdomain;
	private String imageSubdomain;
	private String apiSubdomain;
	private String feedSubdomain;
	
	public String getAlbumPath() {
		return albumPath;
	}
	
	public void setAlbumPath(String albumPath) {
		this.albumPath = albumPath;
	}
	
	public String getAlbumSubdomain() {
		return albumSubdomain;
	}
	
	public void setAlbumSubdomain(String albumSubdomain) {
		this.albumSubdomain = albumSubdomain;
	}
	
	public String getImageSubdomain() {
		return imageSubdomain;
	}
	
	public void setImageSubdomain(String imageSubdomain) {
		this.imageSubdomain = imageSubdomain;
	}

	public String getApiSubdomain() {
		return apiSubdomain;
	}

	public void setApiSubdomain(String apiSubdomain) {
		this.apiSubdomain = apiSubdomain;
	}
	
	public String getFeedSubdomain() {
		return feedSubdomain;
	}
	
	public void setFeedSubdomain(String feedSubdomain) {
		this.feedSubdomain = feedSubdomain;
	}
	
	/**
	 * Returns the best URL to use to share this media: the user's
	 * albumSubdomain + photobucket.com/ + the media's full URL path.
	 * 
	 * @return The best URL to use to share this {@link Media} object
	 */
	public String getShareUrl() {
		return "http://" + albumSubdomain + "." + PROD_DOMAIN + "/" + albumPath;
	}
	
	@Override
	public String toString() {
		StandardToStringStyle stringStyle = new StandardToStringStyle();
		// Leaving the identity hash code out makes two instances with the same field values print
		// the same text.
		stringStyle.setUseIdentityHashCode(false);
		ToStringBuilder sb = new ToStringBuilder(this, stringStyle);
		sb.append("albumPath", albumPath);
		sb.append("albumSubdomain", albumSubdomain);
		sb.append("imageSubdomain", imageSubdomain);
		sb.append("apiSubdomain", apiSubdomain);
		sb.append("feedSubdomain", feedSubdomain);
		return sb.toString();
}
}
