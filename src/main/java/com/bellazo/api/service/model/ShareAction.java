package com.bellazo.api.service.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A link shown with a shared item, such as "View on Snaps".
 */
public class ShareAction implements Serializable {

	private static final long serialVersionUID = -1520876474935164230L;

	private String name;
	private String url;

	public ShareAction(String name, String url) {
		this.name = name;
		this.url = url;
	}

	/**
	 * {name, link}
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			json.put("link", url);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
