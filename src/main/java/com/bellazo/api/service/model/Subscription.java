package com.bellazo.api.service.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A followed album: its subscription id, the album's name (its owner's username for a user's
 * album) and the owner.
 */
public class Subscription implements Serializable {

	private static final long serialVersionUID = 6730816352318946054L;

	private int subscriptionId;
	private String name;
	private User user;

	/**
	 * Reads {subscription_id, name, user:{...}}; the user object has the keys of User.fromJson.
	 */
	public static Subscription fromJSON(JSONObject json) throws JSONException {
		Subscription subscription = new Subscription();
		subscription.subscriptionId = json.getInt("subscription_id");
		subscription.name = json.getString("name");
		subscription.user = User.fromJson(json.getJSONObject("user"), null);
		return subscription;
	}

	public int getSubscriptionId() {
		return subscriptionId;
	}

	public String getName() {
		return name;
	}

	public User getUser() {
		return user;
	}
}
