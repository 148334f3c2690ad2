/*
 * Fetches the users that a user follows with a GET request and turns the reply content into
 * Subscription objects held in people. parseContent takes the content either as an object with a
 * "people" array or as a bare array. A bare array is only logged, and it gives an empty list.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.model.Subscription;
import com.bellazo.api.service.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserFollowingStrategy extends SecureStrategy
{
	private static final long serialVersionUID = -1770688059415935821L;
	private static final Logger logger = LoggerFactory.getLogger(UserFollowingStrategy.class);

	/**
	 * This field is null until parseContent runs. Content that is neither an object nor an array
	 * leaves it unchanged.
	 */
	public List<Subscription> people;
	
	public UserFollowingStrategy(User user)
	{
		super(user);
	}
	
	/**
	 * 
	 * @param json new subscriptions from json list.
	 * @return new added subscriptions
	 * @throws JSONException
	 */
	private List<Subscription> parseSubscriptions(JSONArray json) throws JSONException
	{
		// Only the first element is read, and it must itself be an array of subscription objects.
		// For example, [[{…},{…}]] gives two items and ignores any further outer elements, and an
		// empty outer array throws JSONException.
		JSONArray friends = json.getJSONArray(0);
		List<Subscription> newObjects = new ArrayList<Subscription>(friends.length());

		for(int i = 0; i < friends.length(); ++i)
		{
			JSONObject currentFriendObject = friends.getJSONObject(i);
			Subscription newItem = Subscription.fromJSON(currentFriendObject);
			newObjects.add(newItem);
		}
		return newObjects;
	}

	@Override
	protected Logger getLogger()
	{
		return logger;
	}

	@Override
	public String cacheCode()
	{
		return null;
	}

	@Override
	protected String getMethod()
	{
		return "get";
	}

	@Override
	protected String getRequestPath()
	{
		return "/user/" + user.getUsername() + "/following";
	}

	@Override
	protected void parseContent(Object contentObject) throws JSONException
	{
		if(contentObject instanceof JSONObject)
		{
			JSONObject content = (JSONObject) contentObject;
			if(content.has("people"))
			{
				JSONArray jsonPeople = content.getJSONArray("people");
				people = parseSubscriptions(jsonPeople);
				return;
			}
			// An object without "people" yields the shared immutable empty list, so callers cannot
			// add to it.
			people = Collections.emptyList();
		}
		else if(contentObject instanceof JSONArray)
		{
			JSONArray array = (JSONArray) contentObject;
			logger.warn("Received JSONArray with " + array.length() + " member(s) for content, don't know how to parse it");
			people = Collections.emptyList();
		}
	}

	/**
	 * @return the people
	 */
	public List<Subscription> getPeople()
	{
		return people;
	}
}
