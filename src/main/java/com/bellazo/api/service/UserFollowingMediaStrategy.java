package com.bellazo.api.service;

import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *         This endpoint allows you retrieve a list of photos or videos from a
 *         users private and public follow list.
 */
public class UserFollowingMediaStrategy extends SecureStrategy
{
	private static final Logger logger = LoggerFactory.getLogger(UserFollowingMediaStrategy.class);
	private static final long serialVersionUID = -2095611329939886458L;

	private Integer page;

	private Integer perPage;

	private List<Media> media;

	private int totalResults;

	public UserFollowingMediaStrategy(final User user)
	{
		super(user);
	}

	@Override
	public String cacheCode()
	{
		return null;
	}

	@Override
	protected Logger getLogger()
	{
		return logger;
	}

	@Override
	protected String getMethod()
	{
		return "get";
	}

	@Override
	protected String getRequestPath()
	{
		// The username is inserted without encoding.
		return "/user/" + user.getUsername() + "/followingmedia";
	}

	@Override
	protected void parseContent(final Object contentObject) throws JSONException
	{
		// Non-object content gives an empty list, not null. media stays null until parseContent
		// runs.
		if (contentObject instanceof JSONObject)
		{
			// An object without a "media" array throws JSONException.
			JSONArray jsonMedia = ((JSONObject) contentObject).getJSONArray("media");
			media = new ArrayList<Media>(jsonMedia.length());
			for (int i = 0; i < jsonMedia.length(); i++)
			{
				media.add(Media.fromJson(jsonMedia.getJSONObject(i)));
			}
		}
		else
		{
			media = Collections.emptyList();
		}
		// This is the count on the returned page, not an overall total.
		totalResults = media.size();
	}

	@Override
	protected void preExecute()
	{
		super.preExecute();
		Map<String, String> parameters = api.getParameters();
		// page and perpage are sent only when set; otherwise the server chooses.
		if (page != null)
		{
			parameters.put("page", String.valueOf(page));
		}
		if (perPage != null)
		{
			parameters.put("perpage", String.valueOf(perPage));
		}
	}

	/**
	 * @return the {@link Media} objects retrieved
	 */
	public List<Media> getMedia()
	{
		return media;
	}

	/**
	 * @return the page of the search result
	 */
	public Integer getPage()
	{
		return page;
	}

	/**
	 * Optional.
	 *
	 * @param page
	 *            The page of the search result to set
	 */
	public void setPage(final Integer page)
	{
		this.page = page;
	}

	/**
	 * @return the number of results per page
	 */
	public Integer getPerPage()
	{
		return perPage;
	}

	/**
	 * Optional.
	 *
	 * @param perPage
	 *            the number of results per page
	 */
	public void setPerPage(final Integer perPage)
	{
		this.perPage = perPage;
	}

	/**
	 * @return the totalResults
	 */
	public int getTotalResults()
	{
		return totalResults;
	}
}
