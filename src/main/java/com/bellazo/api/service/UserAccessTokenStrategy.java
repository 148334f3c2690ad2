package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.LoginException;
import com.bellazo.api.service.model.User;

import java.net.URLDecoder;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exchanges an authorized request token for a user access token.
 */
public class UserAccessTokenStrategy extends SimpleStrategy
{
	private static final long serialVersionUID = 2001497507139379605L;

	private static final Logger logger = LoggerFactory.getLogger(UserAccessTokenStrategy.class);

	private String requestToken;
	private String requestSecret;
	private String username;
	private String subdomain;
	private String oauthToken;
	private String oauthTokenSecret;
	private String uniqueDeviceId;
	private String homeurl;

	private User user;

	public UserAccessTokenStrategy(final String requestToken, final String requestSecret)
	{
		super();
		this.requestToken = requestToken;
		this.requestSecret = requestSecret;
	}

	/**
	 * A success body is form-encoded key=value pairs, not JSON. Other codes are parsed as a JSON
	 * error.
	 */
	@Override
	public void deserialize() throws APIException
	{
		if (HTTPResponseCode.SUCCESS.getCode() == response.getResponseCode())
		{
			parseResponse(response.getResponseString());
		}
		else
		{
			parseJSONError(response.getResponseString());
		}
	}

	@Override
	public String cacheCode()
	{
		return null;
	}

	/**
	 * String that uniquely identifies the device. It is sent with the access
	 * request when set.
	 */
	public String getUniqueDeviceId()
	{
		return uniqueDeviceId;
	}

	/**
	 * Allows you to set this unique id if you got it in the callback url
	 */
	public void setUniqueDeviceId(String uniqueDeviceId)
	{
		this.uniqueDeviceId = uniqueDeviceId;
	}

	public User getUser()
	{
		return user;
	}

	@Override
	protected Logger getLogger()
	{
		return logger;
	}

	@Override
	protected String getMethod()
	{
		return "post";
	}

	@Override
	protected String getRequestPath()
	{
		return "/login/access";
	}

	@Override
	protected void preExecute()
	{
		super.preExecute();
		// The request token and secret sign this call, because no access token exists yet.
		api.setOauthToken(requestToken);
		api.setOauthTokenSecret(requestSecret);
		if (uniqueDeviceId != null)
		{
			api.getParameters().put("uniqueDeviceId", uniqueDeviceId);
		}
	}

	private void parseResponse(final String responseString) throws APIException
	{
		// Example: "username=u1&oauth_token=t%2B1" stores username "u1" and oauth token "t+1". A
		// pair with no '=' stores an empty value, and an empty value ("homeurl=") is stored as
		// empty.
		String[] parameters = response.getResponseString().split("&");
		for (int i = 0; i < parameters.length; i++)
		{
			String[] keyValue = parameters[i].split("=", 2);
			storeValue(URLDecoder.decode(keyValue[0]), keyValue.length > 1 ? URLDecoder.decode(keyValue[1]) : "");
		}
		// Validation runs before the User is built. homeurl is not checked, so the album URL may
		// be null.
		validateResponse();
		user = new User();
		user.setUsername(username);
		user.setSubdomain(subdomain);
		user.setOauthToken(oauthToken);
		user.setOauthTokenSecret(oauthTokenSecret);
		user.setAlbumUrl(homeurl);
	}

	/**
	 * Stores a value based on the parameter name
	 */
	private void storeValue(String name, String value)
	{
		// Unknown names are ignored. A repeated name keeps its last value.
		if (name.equals("username"))
		{
			username = value;
		}
		else if (name.equals("subdomain"))
		{
			subdomain = value;
		}
		else if (name.equals("oauth_token"))
		{
			oauthToken = value;
		}
		else if (name.equals("oauth_token_secret"))
		{
			oauthTokenSecret = value;
		}
		else if (name.equals("homeurl"))
		{
			homeurl = value;
		}
	}

	/**
	 * Ensures that all response values are in tact.
	 *
	 * @throws LoginException
	 */
	private void validateResponse() throws LoginException
	{
		// Only the first missing field is reported.
		if (StringUtils.isEmpty(username))
		{
			throw new LoginException("Malformed api response: Missing username");
		}
		else if (StringUtils.isEmpty(subdomain))
		{
			throw new LoginException("Malformed api response: Missing subdomain");
		}
		else if (StringUtils.isEmpty(oauthToken))
		{
			throw new LoginException("Malformed api response: Missing oauth_token");
		}
		else if (StringUtils.isEmpty(oauthTokenSecret))
		{
			throw new LoginException("Malformed api response: Missing oauth_token_secret");
		}
	}
}
