/*
 * Follows another user's album as a secured API call, building the follow strategy from the
 * inherited user, the album owner and the album name. After a successful call it frees disk
 * resources of the private user-info cache service.
 */
package com.bellazo.android.commons.task;

import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.api.service.AlbumFollowStartStrategy;
import com.bellazo.api.service.model.User;

/**
 * Start following an album, aka subscribe to it.
 */
public class AlbumFollowStartTask extends SecureApiTask<AlbumFollowStartStrategy> {
	private User albumOwner;
	private String albumName;

	public AlbumFollowStartTask(User user, User albumOwner, String albumName) {
		super(user);
		this.albumOwner = albumOwner;
		this.albumName = albumName;
	}

	@Override
	protected AlbumFollowStartStrategy createStrategy() {
		return new AlbumFollowStartStrategy(user, albumOwner, albumName);
	}

	@Override
	protected void postStrategyExecute(AlbumFollowStartStrategy strategy) {
		CacheManager.getUserInfoApiService(CacheManager.CacheContext.PRIVATE).freeDiskResources(
				false);
	}
}
