package com.bellazo.api.service.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The follow item of an activity: the URL and name of the followed item.
 */
public class Follow implements Serializable {

	private static final long serialVersionUID = 8120664395701483267L;

	private String url;
	private String name;

	/**
	 * Reads {url, name}, both required.
	 */
	public static Follow fromJson(JSONObject json) throws JSONException {
		Follow follow = new Follow();
		follow.url = json.getString("url");
		follow.name = json.getString("name");
		return follow;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}
}
