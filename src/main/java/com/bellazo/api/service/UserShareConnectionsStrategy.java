/*
 * Fetches, with a GET to /user/{username}/share, the share services linked to the strategy's user
 * and turns each one into a ShareConnection. The reply is an object keyed by service name.
 * parseContent walks its keys and builds a fresh list each time, and getConnections returns that
 * list.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.model.ShareConnection;
import com.bellazo.api.service.model.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserShareConnectionsStrategy extends SecureStrategy {
	private static final long serialVersionUID = -7957338417394045318L;
	private static final Logger logger = LoggerFactory.getLogger(UserShareConnectionsStrategy.class);

	private List<ShareConnection> connections; 

	public UserShareConnectionsStrategy(User user) {
		super(user);
	}

	@Override
	protected String getMethod() {
		return "get";
	}

	@Override
	protected String getRequestPath() {
		return "/user/" + user.getUsername() + "/share";
	} 

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected void parseContent(Object contentObject) throws JSONException {
		JSONObject content = (JSONObject) contentObject;

		Iterator<?> iterator = content.keys();
		// Replaced on every parse, so an earlier result is dropped rather than appended to.
		connections = new ArrayList<ShareConnection>();

		while (iterator.hasNext()) {
			String name = (String) iterator.next();

			JSONObject connection = content.getJSONObject(name);
			// getBoolean throws if an entry lacks connected, which fails the whole parse.
			boolean connected = connection.getBoolean("connected");

			String accountName = null;
			String imageUrl = null;
			String linkUrl = null;

			// Account name, image and link are read only for connected services and stay null
			// otherwise; optString turns missing keys into empty strings.
			if (connected) {
				accountName = connection.optString("name");
				imageUrl = connection.optString("img");
				linkUrl = connection.optString("link");
			}

			ShareConnection shareConnection = new ShareConnection(name, connected, accountName, imageUrl, linkUrl);
			connections.add(shareConnection);
		}
	} 

	@Override
	public String cacheCode() {
		return null;
	} 
	 
	public List<ShareConnection> getConnections() {
		return connections;
	} 

}
