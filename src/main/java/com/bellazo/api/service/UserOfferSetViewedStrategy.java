/*
 * Posts an offer name for the strategy's user to /user/{username}/offer and reads the user and
 * offer back from the reply. preExecute adds the offer as the name parameter after the superclass
 * setup, and parseContent stores the result for getUserInfo.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.model.User;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserOfferSetViewedStrategy extends SecureStrategy { 
	private static final long serialVersionUID = 5954523457789063400L; 
	private static final Logger logger = LoggerFactory.getLogger(UserOfferSetViewedStrategy.class);

	private String offer; 
	private User userInfo; 

	public UserOfferSetViewedStrategy(User user, String offer){
		super(user);
		this.offer = offer;
	} 

	@Override
	protected Logger getLogger() {
		return logger;
	}  

	@Override
	protected String getMethod() {
		return "post";
	}  

	@Override
	protected String getRequestPath() {
		return "/user/" + user.getUsername() + "/offer";
	} 

	@Override
	protected void parseContent(Object contentObject) throws JSONException { 
		JSONObject content = (JSONObject) contentObject;
		userInfo = new User();
		// getString throws JSONException when either field is missing, so a partial reply fails
		// the parse instead of leaving fields unset.
		userInfo.setUsername(content.getString("username"));
		userInfo.setOffer(content.getString("offer")); 
	} 

	@Override
	protected void preExecute() {
		super.preExecute();
		api.getParameters().put("name", offer); 
	}
 
	@Override
	public String cacheCode() {
		return null;
	} 

	public User getUserInfo() {
		return userInfo;
	}
}
