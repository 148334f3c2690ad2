/*
 * Asks, with a GET to /user/{username}/offer and checkOffer=true, whether the strategy's user has
 * an offer, and keeps the answer in a new User that getUserInfo returns.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.model.User;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserOfferStrategy extends SecureStrategy  implements Serializable { 
	private static final long serialVersionUID = 5661563742508812910L; 
	private static final Logger logger = LoggerFactory.getLogger(UserOfferStrategy.class);

	/**
	 * Null until a reply is parsed.
	 */
	private User userInfo; 

	public UserOfferStrategy(User user) {
		super(user);
	}

	@Override
	public String cacheCode() { 
		return null;
	} 

	@Override
	protected Logger getLogger() {
		return logger;
	} 

	@Override
	protected String getMethod() {
		return "get";
	} 

	@Override
	protected String getRequestPath() {
		return "/user/" + user.getUsername() + "/offer";
	} 

	@Override
	protected void parseContent(Object contentObject) throws JSONException { 
		JSONObject content = (JSONObject) contentObject;
	
		userInfo = new User();
		userInfo.setUsername(content.getString("username"));
		
		// optString gives an empty string for a missing key, so the offer is set only when the
		// reply carries a non-empty value and otherwise stays unset.
		String offer = content.optString("offer");
		if (offer != null && offer.length() > 0)
		{
			userInfo.setOffer(offer);
		}
	}
	
	@Override
	protected void preExecute() {
		super.preExecute();
		api.getParameters().put("checkOffer", Boolean.TRUE.toString());
	}
 

	public User getUserInfo() {
		return userInfo;
	} 

}
