/*
 * A serializable tree of browse categories: each node holds its texts, its URLs and a list of
 * child categories. Every field is filled through its setter, and nothing is set at construction.
 */
package com.bellazo.api.service.model;

import java.io.Serializable;
import java.util.List;

/**
 * A browse category with its search term and subcategories.
 */
public class Category implements Serializable {

	private static final long serialVersionUID = 7542215894670236191L;

	private String description;
	private String name;
	private String term;
	private String thumbUrl;
	private String url;
	/**
	 * False until setHasVideos is called.
	 */
	private boolean hasVideos;
	/**
	 * Child nodes; null until setCategories is called, which keeps the list it is given instead of
	 * copying it.
	 */
	private List<Category> categories;

	public Category() {
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTerm(String term) {
		this.term = term;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setHasVideos(boolean hasVideos) {
		this.hasVideos = hasVideos;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}
}
