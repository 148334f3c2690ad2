/*
 * Represents a friend on some service and can be built from a user tag. fromTag copies the tag's
 * data, its text and the service of its tag type, and leaves image, screen name and link unset.
 * equals and hashCode use all six fields, while equalsShallow compares only id and service.
 */
package com.bellazo.api.service.model;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Friend implements Serializable {
    private static final long serialVersionUID = 5646414833130025636L;

	private String id;
	private String name;
	private String img;
	private String screenName;
	private String service;
	private String link;
	
	/**
	 * Throws IllegalArgumentException for a tag whose type is null or not a user tag; the tag's
	 * data becomes the friend id.
	 */
	public static Friend fromTag(Tag tag) {
		if (tag.getType() == null || !tag.getType().isUserTag()) {
			throw new IllegalArgumentException("Tag is not a user tag");
		}
			
		Friend friend = new Friend();
		friend.setId(tag.getData());
		friend.setName(tag.getText());
		friend.setService(tag.getType().getService());
		return friend;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getImg() {
		return img;
	}
	
	public void setImg(String img) {
		this.img = img;
	}
	
	public String getScreenName() {
		return screenName;
	}
	
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}
	
	public String getService() {
		return service;
	}
	
	public void setService(String service) {
		this.service = service;
	}
	
	public String getLink() {
		return link;
	}
	
	public void setLink(String link) {
		this.link = link;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		
		if (o != null) {
			if (o == this)
				result = true;
			else if (o.getClass() == getClass()) {
				Friend rhs = (Friend) o;
				result = new EqualsBuilder()
					.append(id, rhs.id)
					.append(name, rhs.name)
					.append(screenName, rhs.screenName)
					.append(service, rhs.service)
					.append(img, rhs.img)
					.append(link, rhs.link)
					.isEquals();
			}
		} 
	
		return result;
	}
	
	/**
	 * Matches on id and service only, so two records for the same account with different names or
	 * images count as the same friend. Returns false for a null rhs and true for the same
	 * instance; otherwise this object's id and service must not be null, or a NullPointerException
	 * is thrown.
	 */
	public boolean equalsShallow(Friend rhs) {
		boolean result = false;
		
		if (rhs == null) return false;
		
		if (this != rhs) {
	    	if (id.equals(rhs.id) && service.equals(rhs.service)) {
	    		result = true;
	    	}
		} else {
			result = true;
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		// Uses the same six fields as equals, so equal friends get equal hash codes.
		return new HashCodeBuilder(1459, 1511)
			.append(id)
			.append(name)
			.append(screenName)
			.append(service)
			.append(img)
			.append(link)
			.hashCode();
	}
	
	@Override
	public String toString() {
		// Prints only the name, using the default StandardToStringStyle settings.
		return new ToStringBuilder(this, new StandardToStringStyle())
			.append(name)
			.toString();
	}
}
