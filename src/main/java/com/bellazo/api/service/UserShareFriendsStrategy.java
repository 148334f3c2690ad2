/*
 * Fetches the friends a user has on one share service with a GET to
 * /user/{username}/share/{name}/friends and turns the reply into Friend objects. The connection
 * supplies the service name for the path, for each Friend's service field and for the cache key.
 * executeInternal sets the path, the method and the user's OAuth token and secret on the api
 * itself before executing. parseContent then rebuilds the friends list from the JSON array.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.model.Friend;
import com.bellazo.api.service.model.ShareConnection;
import com.bellazo.api.service.model.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserShareFriendsStrategy extends SecureStrategy {
	private static final long serialVersionUID = -7957338417394045318L;
	private static final Logger logger = LoggerFactory.getLogger(UserShareFriendsStrategy.class);
	
	private List<Friend> friends = new ArrayList<Friend>();
	private ShareConnection connection = null;
	public UserShareFriendsStrategy(User user, ShareConnection connection) {
		super(user);
		this.connection = connection;
	}
	
	public UserShareFriendsStrategy(User user, String connectionName) {
		super(user);
		// Only the name matters for the request; the connection is marked connected and has no
		// account details.
		this.connection = new ShareConnection(connectionName, true, null, null, null);
	}

	@Override
	protected String getMethod() {
		return "get";
	}

	@Override
	protected String getRequestPath() {
		// E.g. user "bob" and connection "svc" give "/user/bob/share/svc/friends".
		return "/user/" + user.getUsername() + "/share/" + connection.getName() + "/friends";
		
	} 

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected void parseContent(Object contentObject) throws JSONException {
		
		friends = new ArrayList<Friend>();
		
		// A null reply leaves an empty list rather than null; otherwise the content must be a JSON
		// array.
		if(contentObject!=null){
			JSONArray values = (JSONArray) contentObject;
			 
			for(int i=0; i<values.length(); i++){
						
				JSONObject obj = values.getJSONObject(i);
				Friend friend = new Friend();
				// optString gives empty strings for missing fields, so absent values never become
				// null.
				friend.setId(obj.optString("id"));
				friend.setName(obj.optString("name"));
				friend.setScreenName(obj.optString("screen_name"));
				friend.setLink(obj.optString("link"));
				friend.setImg(obj.optString("img"));
				friend.setService(connection.getName());
				friends.add(friend);
			}
		}
	} 
	
	@Override
	protected void executeInternal() throws Exception {
		api.setRequestPath(this.getRequestPath());
		api.setMethod("get");
		api.setOauthToken(user.getOauthToken());
    	api.setOauthTokenSecret(user.getOauthTokenSecret());
    	
    	response = api.execute();
	}

	public List<Friend> getFriends() {
		return friends;
	}

	public void setFriends(List<Friend> friends) {
		this.friends = friends;
	}

	public ShareConnection getConnection() {
		return connection;
	}

	public void setConnection(ShareConnection connection) {
		this.connection = connection;
	}
	
	@Override
    public int hashCode() {
        // friends.size() is part of the hash, so the hash can change once a reply adds friends.
        return new HashCodeBuilder(51, 43).append(user).append(connection).append(friends.size()).toHashCode();
    }
	
	@Override
	public String cacheCode() {
		
		StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);

        return md5(new ToStringBuilder(this, stringStyle).append(user.getUsername()).append("friends").append(connection.getName()).toString());
	}

}
