/*
 * Defines three search kinds, each with a lowercase label that both getText and toString return.
 */
package com.bellazo.android.commons.model;

public enum SearchType {
	IMAGES("images"), VIDEOS("videos"), PEOPLE("people");
	
	private String type;
	
	private SearchType(String t) {
		this.type = t;
	}
	
	public SearchType getSearchType() {
		return this;
	}
	public String getText() {
		return type;
	}
	
	public String toString() {
		return type;
	}
}
