package com.bellazo.api.service;

import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Friend;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.ShareAction;
import com.bellazo.api.service.model.User;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

/**
 * The Class MediaShareStrategy.
 */
public class MediaShareStrategy extends BaseShareStrategy {

	private static final long serialVersionUID = 7017860368954546173L;

	/** The user. */
	private User user;

	/** The media. */
	private Media media;

	/** The name of the attached link. */
	private String linkName;

	/** The URL of the attached link. */
	private String linkUrl;

	/** The caption for the attached link. */
	private String caption;

	/**
	 * Which friends to share with - default is empty - when null or empty no
	 * friend parameters are sent.
	 */
	private Collection<Friend> friends = new ArrayList<Friend>();

	/**
	 * Serialized as a JSON array into the "actions" parameter; null or empty sends no parameter.
	 */
	private Collection<ShareAction> actions = new ArrayList<ShareAction>();
	
	/**
	 * message is held by the base class and read in executeInternal.
	 */
	public MediaShareStrategy(User user, Media media, String message) {
		super(message);
		this.user = user;
		this.media = media;
	}

	/**
	 * Gets the user.
	 *
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * Sets the user.
	 *
	 * @param user the new user
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Gets the media.
	 *
	 * @return the media
	 */
	public Media getMedia() {
		return media;
	}

	/**
	 * Sets the media.
	 *
	 * @param media the new media
	 */
	public void setMedia(Media media) {
		this.media = media;
	}

	/**
	 * Gets the name of the link to be shared.
	 *
	 * @return the linkName
	 */
	public String getLinkName() {
		return linkName;
	}

	/**
	 * Sets the name of the link to be shared.
	 *
	 * @param linkName the linkName to set
	 */
	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}

	/**
	 * Gets the link to be shared
	 * @return the linkUrl
	 */
	public String getLinkUrl() {
		return linkUrl;
	}

	/**
	 * sets the link to be shared
	 *
	 * @param linkUrl the linkUrl to set
	 */
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	/**
	 * gets the caption for the link to be shared
	 * @return the caption
	 */
	public String getCaption() {
		return caption;
	}

	/**
	 * sets the caption for the link to be shared
	 * @param caption the caption to set
	 */
	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * Returns which friends to share with.
	 *
	 * @return the friends
	 */
	public Collection<Friend> getFriends() {
		return friends;
	}

	/**
	 * Sets which friends to share with.
	 *
	 * @param friends the friends to set
	 */
	public void setFriends(Collection<Friend> friends) {
		this.friends = friends;
	}

	/**
	 * Gets the share actions.
	 * @return the actions
	 */
	public Collection<ShareAction> getActions() {
		return actions;
	}

	/**
	 * Sets the share actions.
	 * @param actions the actions to set
	 */
	public void setActions(Collection<ShareAction> actions) {
		this.actions = actions;
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.service.Strategy#executeInternal()
	 */
	@Override
	protected void executeInternal() throws OAuthMessageSignerException,
			OAuthExpectationFailedException, IOException, Exception {

		String encodedUrl = URLEncoder.encode(media.getBrowseUrl(), "UTF-8");
		// The string from encodeServices() becomes the last path segment after "/share/".
		String services = encodeServices();

		// Unlike the other media strategies, the subdomain comes from the media; the OAuth token
		// still comes from the user.
		api.setSubdomain(media.getApiSubdomain());
		api.setRequestPath("/media/" + encodedUrl + "/share/" + services);
		api.setMethod("post");
		api.setOauthToken(user.getOauthToken());
		api.setOauthTokenSecret(user.getOauthTokenSecret());

		Map<String, String> parameters = api.getParameters();
		// A null or empty message is left out instead of being sent blank.
		if (message != null && message.length() > 0) {
			parameters.put("message", message);
		}
		
		// Friends are grouped by service so each service gets one parameter. Example: (x,1),
		// (x,2), (y,9) give x_friends=1,2 and y_friends=9.
		if (friends != null && friends.size() > 0) {
			// build list of friends per service
			Map<String, List<String>> ids = new HashMap<String, List<String>>();
			for (Friend friend : friends) {
				if (!ids.containsKey(friend.getService())) {
					ids.put(friend.getService(), new ArrayList<String>());
				}
				// Ids keep the iteration order of the friends collection within each service's
				// list.
				ids.get(friend.getService()).add(friend.getId());
			}

			// build one parameter per service with its list of friends
			for (Map.Entry<String, List<String>> entry : ids.entrySet()) {
				parameters.put(entry.getKey() + "_friends", StringUtils.join(entry.getValue(), ","));
			}
		}

		if (actions != null && !actions.isEmpty()) {
			JSONArray actionList = new JSONArray();
			for (ShareAction action : actions) {
				actionList.put(action.toJson());
			}
			parameters.put("actions", actionList.toString());
		}

		// Each link field is sent on its own; null and empty are treated alike and omitted.
		if (StringUtils.isNotEmpty(linkName)) {
			parameters.put("link_name", linkName);
		}

		if (StringUtils.isNotEmpty(linkUrl)) {
			parameters.put("link_url", linkUrl);
		}
		
		if (StringUtils.isNotEmpty(caption)) {
			parameters.put("caption", caption);
		}

		response = api.execute();
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.service.Strategy#deserializeXML()
	 */
	@Override
	public void deserializeXML() throws SerializationException, APIException {
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.service.Strategy#cacheCode()
	 */
	@Override
	public String cacheCode() {
		// caching does not apply to this
		return null;
	}

}
