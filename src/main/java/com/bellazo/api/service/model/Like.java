package com.bellazo.api.service.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The like item of an activity: the URL and name of the liked item.
 */
public class Like implements Serializable {

	private static final long serialVersionUID = -3310529877442039312L;

	private String url;
	private String name;

	/**
	 * Reads {url, name}, both required.
	 */
	public static Like fromJson(JSONObject json) throws JSONException {
		Like like = new Like();
		like.url = json.getString("url");
		like.name = json.getString("name");
		return like;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}
}
