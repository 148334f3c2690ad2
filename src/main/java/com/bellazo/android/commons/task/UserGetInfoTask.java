/*
 * Looks up profile information for a username as the given user. It goes through a cached API
 * service in the private cache context rather than the default service, and copies the returned
 * user info out of the strategy after the strategy has run.
 */
package com.bellazo.android.commons.task;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.api.service.UserInfoStrategy;
import com.bellazo.api.service.model.User;

public class UserGetInfoTask extends SecureApiTask<UserInfoStrategy> {

	public String username;
	public User userInfo;
	
	public UserGetInfoTask(User user, String username) {
		super(user);
		this.username = username;
	}
	
	public User getUserInfo() {
		return userInfo;
	}
	
	public String getUsername() {
	    return username;
	}
	
	@Override
	protected UserInfoStrategy createStrategy() {
	    return new UserInfoStrategy(user, username);
	}
	
	@Override
	protected ApiService getApiService() {
		// Each call to this method creates a new cached service from the factory.
		return Host.getInstance().getApiServiceFactory().createCachedApiService(CacheManager.CacheContext.PRIVATE, CacheManager.CACHE_API_USER_INFO);
	}

	@Override
	protected void postStrategyExecute(UserInfoStrategy strategy) {
		userInfo = strategy.getUserInfo();
	}
}
