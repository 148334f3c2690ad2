package com.bellazo.api.service.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface Tag {
	
	/**
	 * The type of a tag, which tells you what kind of tag this is.
	 */
	public enum Type {
		/**
		 * Only the WHO_ types are user tags, and only they name a service. DEFAULT and WHERE
		 * return null from getService.
		 */
		DEFAULT("default", false, null), 
		WHO_PHOTOBUCKET("who_photobucket", true, "photobucket"), 
		WHO_TWITTER("who_twitter", true, "twitter"), 
		WHO_FACEBOOK("who_facebook", true, "facebook"), 
		WHERE("where", false, null);

		private String value;
		private boolean userTag;
		private String service;
		
		private Type(String value, boolean userTag, String service) {
			this.value = value;
			this.userTag = userTag;
			this.service = service;
		}
		
		public boolean isUserTag() {
			return userTag;
		}
		
		public String getService() {
			return service;
		}

		public String getValue() {
			return value;
		}
		
		/**
		 * Matching is exact and case-sensitive. An unknown or null value returns null rather than
		 * throwing, unlike Media.Type.parse, so callers must handle a null type.
		 */
		public static Type fromValue(String value) {
			Type type = null;
			for (Type t : Type.values()) {
				if (t.value.equals(value)) {
					type = t;
					break;
				}
			}
			return type;
		}
	}
	
    /**
     * This is the text string displayed for the tag.
     * 
     * @return the text for this tag
     */
    String getText();

    /**
     * @return the url string for the object this tag refers to, or null
     */
    String getUrl();

    /**
     * @return the data object of this tag
     */
    String getData();

    /**
     * Returns the type of the tag.
     * 
     * @return the type of this tag
     */
    Type getType();

    /**
     * This returns a unique identifier for this tag.
     * 
     * @return the unique tag identifier
     */
    String getId();
    
    /**
     * @return the contact associated to the tag
     */
    String getContact();
    
    /**
     * Returns if a tag is associated to an area in the media
     *
     * @return whether it has an area
     */
    boolean getHasArea();
    
    /**
     * @return the top left x coordinate of the tag's area
     */
    float getTopLeftX();

    /**
     * @return the top left y coordinate of the tag's area
     */
    float getTopLeftY();

    /**
     * @return the bottom right x coordinate of the tag's area
     */
    float getBottomRightX();

    /**
     * @return the bottom right y coordinate of the tag's area
     */
    float getBottomRightY();
    
    /**
     * Returns a JSONObject representation of a tag
     * 
     * @return JSONObject representation of tag
     */
    public JSONObject toJSON() throws JSONException;
}
