/*
 * Hands out one shared cache object per context and cache key, creates each cache's directory, and
 * frees or deletes cache contents on request. Public getters turn a cache name plus optional
 * identifying strings into a key: either the bare name, or the name, a dot and an MD5 of the
 * strings joined together. The key is looked up in a per-context map of soft references, and the
 * cache is built through the name switch in create when it is absent or has been collected. Cache
 * directories live under the app cache dir at context path/key. Freeing walks the loaded caches,
 * or one named cache. Purging also scans the disk, deleting dynamically named directories and
 * unrecognised entries, all while holding the contextMap monitor.
 */
package com.bellazo.android.commons.cache;

import android.util.Log;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.api.CachedApiService;
import com.bellazo.android.commons.utils.AlbumHelper;
import com.bellazo.android.commons.utils.Utilities;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * All members are static; callers reach caches only through the static getters, and the typed
 * getters cast the result to the class create builds for that name.
 */
public class CacheManager {

	private static final String TAG = CacheManager.class.getSimpleName();

	/**
	 * Joins a cache name to its hash in dynamic keys and directory names, as in album.<md5>;
	 * parsing splits at the first occurrence, so cache names must not contain it.
	 */
	private static String DYNAMIC_NAME_SEPARATOR = ".";

	// Cache names.
	private static String CACHE_THUMBNAILS = "thumbnails";

	private static String CACHE_FULLVIEW = "fullview";
	private static String CACHE_FRIEND_ICON = "friend_icon";
	private static String CACHE_MEDIA_STORE_THUMBS = "ms_thumbs";
	private static String CACHE_PROFILE_PIC = "profile";
	public static String CACHE_API_ACTIVITY_STREAM = "activity";
	public static String CACHE_API_ALBUM = "album";
	public static String CACHE_API_ALBUM_LIST = "album_list";
	public static String CACHE_API_FINDSTUFF = "findstuff";
	public static String CACHE_API_FRIEND_LIST = "friend_list";
	public static String CACHE_API_SEARCH = "search";
	public static String CACHE_API_USER_RECENT = "user_recent";
	public static String CACHE_API_USER_INFO = "user_info";
	public static String CACHE_API_USER_TAGGED = "user_tagged";
	
	/**
	 * Names recognised when parsing keys and scanning disk. Purge treats each as a static cache,
	 * discovers only dynamic directories whose prefix is listed here, and counts other directory
	 * names as alien. Caches named outside this list (friend_icon, ms_thumbs, profile, activity,
	 * friend_list, user_tagged) can still be created through getCache.
	 */
	private static String[] CACHE_NAMES = {
			CACHE_THUMBNAILS,
			CACHE_FULLVIEW,
			CACHE_API_FINDSTUFF,
			CACHE_API_ALBUM,
			CACHE_API_ALBUM_LIST,
			CACHE_API_USER_INFO,
			CACHE_API_USER_RECENT,
			CACHE_API_SEARCH
	};
	
	/**
	 * List view of CACHE_NAMES so contains() can be used by the parser and both file filters.
	 */
	private static List<String> CACHE_NAMES_LIST = Arrays.asList(CACHE_NAMES);
	
	// Life times and expiration sizes.
	private static final long TIME_PERIOD_1_HOUR = 60 * 60 * 1000;
	/**
	 * 24 * 3,600,000 = 86,400,000 milliseconds.
	 */
	private static final long TIME_PERIOD_1_DAY = 24 * TIME_PERIOD_1_HOUR;
	private static final long TIME_PERIOD_1_WEEK = 7 * TIME_PERIOD_1_DAY;
	
	/**
	 * Passed unchanged to every CachedApiService as its cleanUpInterval.
	 */
	private static final short CACHE_API_CLEANUP_INTERVAL = 5;
	/**
	 * Lifetimes passed as maxLifetime: one hour is 60 * 60 * 1000 = 3,600,000 and one day
	 * 86,400,000.
	 */
	private static final long CACHE_API_USER_INFO_LIFETIME = TIME_PERIOD_1_HOUR;
	private static final long CACHE_API_USER_RECENT_LIFETIME = TIME_PERIOD_1_HOUR;
	private static final long CACHE_API_USER_TAGGED_LIFETIME = TIME_PERIOD_1_HOUR;
	private static final long CACHE_API_ACTIVITY_STREAM_LIFETIME = TIME_PERIOD_1_HOUR;
	private static final long CACHE_API_ALBUM_LIFETIME = TIME_PERIOD_1_DAY;
	private static final long CACHE_API_SEARCH_LIFETIME = TIME_PERIOD_1_DAY;
	private static final long CACHE_API_ALBUM_LIST_LIFETIME = TIME_PERIOD_1_DAY;
	private static final long CACHE_API_FINDSTUFF_LIFETIME = TIME_PERIOD_1_DAY;
	
	/**
	 * Decimal thousands: 250 * 1000 = 250,000 and 500 * 1000 = 500,000, passed as maxCacheSize.
	 */
	private static final long SIZE_250K = 250 * 1000;
	private static final long SIZE_500K = 500 * 1000;
	private static final long CACHE_API_USER_INFO_SIZE = SIZE_250K;
	private static final long CACHE_API_USER_RECENT_SIZE = SIZE_500K;
	private static final long CACHE_API_USER_TAGGED_SIZE = SIZE_500K;
	private static final long CACHE_API_ACTIVITY_STREAM_SIZE = SIZE_250K;
	private static final long CACHE_API_ALBUM_SIZE = SIZE_500K;
	private static final long CACHE_API_SEARCH_SIZE = SIZE_500K;
	private static final long CACHE_API_ALBUM_LIST_SIZE = SIZE_250K;
	private static final long CACHE_API_FINDSTUFF_SIZE = SIZE_250K;
	
	// Singleton cache instances for each context.
	private static Map<CacheContext, HashMap<String, SoftReference<ManageableCache>>> contextMap = new HashMap<CacheManager.CacheContext, HashMap<String, SoftReference<ManageableCache>>>();
	/**
	 * Time from System.currentTimeMillis at which clearAlbumCaches last cleared each album path,
	 * read by getAlbumCacheClearEvent. Keys are paths as passed, after an empty one becomes "/",
	 * without trailing-slash stripping.
	 */
	private static Map<String, Long> ALBUM_CACHE_CLEAR_EVENTS = new HashMap<String, Long>();

	// Prohibit instantiation.
	private CacheManager() {
	}

	/**
	 * Each distinct uniqueInfo tuple, such as {username, albumPath}, yields its own key and so its
	 * own instance and directory; null or empty uniqueInfo yields the single cache keyed by
	 * cacheName.
	 */
	public static ManageableCache getCache(CacheContext cacheContext, String cacheName, String[] uniqueInfo) {
		if(Host.debug()) {
			Log.d(TAG, "getCache: " + debugString(cacheContext, cacheName, uniqueInfo));
		}
		String cacheKey = buildCacheKey(cacheName, uniqueInfo);
		return getCache(cacheContext, cacheName, cacheKey);
	}

	public synchronized static ManageableCache getCache(CacheContext cacheContext, String cacheName) {
		// The cast selects the String[] overload; a bare null would match both it and the private
		// String-key overload.
		return getCache(cacheContext, cacheName, (String[])null);
	}

	/**
	 * A null context means every context already present in contextMap, and no cache name means
	 * every cache loaded in that context; contexts never loaded are skipped.
	 */
	public static void freeMemoryResources(CacheContext cacheContext) {
		freeResources(ResourceType.MEMORY, cacheContext, null, null);
	}

	public static void freeMemoryResources() {
		freeResources(ResourceType.MEMORY, null, null, null);
	}

	public static void freeDiskResources(CacheContext cacheContext) {
		freeResources(ResourceType.DISK, cacheContext, null, null);
	}

	public static void freeDiskResources() {
		freeResources(ResourceType.DISK, null, null, null);
	}

	/**
	 * Frees disk and then memory for every loaded cache in every loaded context.
	 */
	public static void freeAllResources() {
		freeResources(ResourceType.ALL, null, null, null);
	}

	/**
	 * Each static name and each dynamically named directory found on disk gets its cache loaded or
	 * created and its disk resources freed. Dynamic directories are then removed, and finally any
	 * leftover entries in the context root.
	 */
	public static void purgeDiskResources(CacheContext cacheContext) {
		synchronized(contextMap) {
			// Discover cache keys for given context.
			Map<String,Boolean> foundCacheKeys = discoverCacheKeys(cacheContext);
			
			// Purge each cache.
			for(Map.Entry<String, Boolean> foundCacheKey : foundCacheKeys.entrySet()) {
				// Get the cache.
				String cacheKey = foundCacheKey.getKey();
				// discoverCacheKeys marks names from CACHE_NAMES true and directories found on
				// disk false.
				boolean dynamicallyNamed = (foundCacheKey.getValue().booleanValue() == false);
				String cacheName = parseCacheName(foundCacheKey.getKey());
				// Creates the cache when it is not loaded, which also recreates its directory, so
				// freeDiskResources always has an instance to act on.
				ManageableCache cache = getCache(cacheContext, cacheName, cacheKey);

				// Clear cache contents: resources from loaded caches, files from unloaded caches.
				cache.freeDiskResources();

				// Delete dynamically named caches.
				if(dynamicallyNamed) {
					String rootRelativePath = getRootRelativePath(cacheContext, cacheKey);
					File cachePath = getCachePath(rootRelativePath);
					// Deletion runs only while this thread holds the cache's lock, so it waits for
					// any other holder of that lock.
					cache.getLock().lock();
					try {
						delete(cachePath);
					} finally {
						cache.getLock().unlock();
					}
				}
			}
			
			// Get rid of miscellaneous cache files and directories.
			String rootRelativePath = getRootRelativePath(cacheContext, "");
			// An empty key gives the context root, such as /public/. The filter accepts every
			// plain file and every directory not named in CACHE_NAMES, so directories of caches
			// outside that list are deleted whole here.
			File cachePath = getCachePath(rootRelativePath);
			File[] alienFiles = cachePath.listFiles(new AlienFileFilter());
			// listFiles returns null on an I/O error or when the path is not a directory.
			if(alienFiles != null) {
				for(File alienFile : alienFiles) {
					delete(alienFile);
				}
			}
		}
	}
	
	/**
	 * Visits PUBLIC then PRIVATE in enum order, whether or not either was ever loaded.
	 */
	public static void purgeDiskResources() {
		for(CacheContext cacheContext : CacheContext.values()) {
			purgeDiskResources(cacheContext);
		}
	}

	public static ThumbCache getThumbCache(CacheContext cacheContext) {
		return (ThumbCache)getCache(cacheContext, CACHE_THUMBNAILS);
	}

	public static FullSizeCache getFullCache(CacheContext cacheContext) {
		return (FullSizeCache)getCache(cacheContext, CACHE_FULLVIEW);
	}

	public static FriendIconCache getFriendIconCache(CacheContext cacheContext) {
		return (FriendIconCache)getCache(cacheContext, CACHE_FRIEND_ICON);
	}
	
	public static CachedApiService getFindStuffApiService(CacheContext cacheContext)
	{
		return (CachedApiService)getCache(cacheContext, CACHE_API_FINDSTUFF);
	}

	public static CachedApiService getActivitySteamApiService(CacheContext cacheContext, String filterType)
	{
		// Each filterType gets its own cache, keyed activity.<md5 of filterType>.
		return (CachedApiService)getCache(cacheContext, CACHE_API_ACTIVITY_STREAM, new String[] { filterType });
	}
	
	public static CachedApiService getUserTaggedApiService(CacheContext cacheContext)
	{
		return (CachedApiService)getCache(cacheContext, CACHE_API_USER_TAGGED);
	}
	
	public static CachedApiService getAlbumApiService(CacheContext cacheContext, String albumPath)
	{
		// Uses the logged-in username, or an empty string when there is none, as the first key
		// part.
		return getAlbumApiService(cacheContext, getUsername(), albumPath);
	}
	
	public static CachedApiService getAlbumApiService(CacheContext cacheContext, String username, String albumPath)
	{
		// Strip any trailing slashes.
		while(albumPath.endsWith("/") && (albumPath.length() > 1))
			albumPath = albumPath.substring(0, albumPath.length() - 1);

		// The loop above removes trailing slashes but keeps a lone root: "/a/b//" becomes "/a/b"
		// and "/" stays "/", so both spellings of a path share one key.
		return (CachedApiService)getCache(cacheContext, CACHE_API_ALBUM, new String[] { username, albumPath });
	}
	
	public static CachedApiService getAlbumListApiService(CacheContext cacheContext, String username)
	{
		return (CachedApiService)getCache(cacheContext, CACHE_API_ALBUM_LIST, new String[] { username });
	}
	
	public static CachedApiService getUserInfoApiService(CacheContext cacheContext)
	{
		return (CachedApiService)getCache(cacheContext, CACHE_API_USER_INFO); 		
	}
	
	public static CachedApiService getUserRecentApiService(CacheContext cacheContext)
	{
		return (CachedApiService)getCache(cacheContext, CACHE_API_USER_RECENT);
	}
	
	public static CachedApiService getSearchApiService(CacheContext cacheContext)
	{
		return (CachedApiService)getCache(cacheContext, CACHE_API_SEARCH);
	}
	
	public static CachedApiService getShareFriendsApiService(CacheContext cacheContext) {
		return (CachedApiService)getCache(cacheContext, CACHE_API_FRIEND_LIST);
	}

	public static MediaStoreThumbCache getMediaStoreThumbCache(CacheContext cacheContext) {
		return (MediaStoreThumbCache)getCache(cacheContext, CACHE_MEDIA_STORE_THUMBS);
	}

	public static ProfilePicCache getProfilePicCache() {
		// Always the PUBLIC context with no unique info, so every caller shares one instance.
		return (ProfilePicCache)getCache(CacheContext.PUBLIC, CACHE_PROFILE_PIC);
	}
	
	/**
	 * Frees only the disk side of the PRIVATE album cache for the current username and this path,
	 * creating that cache first if it is not loaded, then stamps the clear time. With clearParent,
	 * the parent is cleared with clearParent false, so only one level up is touched.
	 */
	public static void clearAlbumCaches(String albumPath, boolean clearParent) {
		// Treat an empty album path as the root album path "/".
		if(StringUtils.isEmpty(albumPath)) {
			albumPath = "/";
		}
		
		// Clear the album information for the specified album.
		freeResources(ResourceType.DISK, CacheContext.PRIVATE, CACHE_API_ALBUM, new String[] { getUsername(), albumPath });
		ALBUM_CACHE_CLEAR_EVENTS.put(albumPath, Long.valueOf(System.currentTimeMillis()));
		
		// If requested, clear the album information for the parent album as well.
		if(clearParent) {
			String parentAlbumPath = AlbumHelper.getParentPath(albumPath);
			// A path that is its own parent ends the recursion instead of clearing the same cache
			// again.
			if(!albumPath.equals(parentAlbumPath)) {
				clearAlbumCaches(parentAlbumPath, false);
			}
		}
	}
	
	public static void clearAlbumCaches(String albumPath) {
		clearAlbumCaches(albumPath, true);
	}
	
	public static void clearAlbumListCache(String username) {
		// Frees disk resources of the PRIVATE album list cache keyed by this username, creating it
		// first if needed.
		freeResources(ResourceType.DISK, CacheContext.PRIVATE, CACHE_API_ALBUM_LIST, new String[] { username });
	}
	
	/**
	 * Returns 0 for a null path or one never cleared, otherwise the millisecond time of the latest
	 * clear.
	 */
	public static long getAlbumCacheClearEvent(String albumPath) {
		Long event = Long.valueOf(0);
		if(albumPath != null) {
			if(ALBUM_CACHE_CLEAR_EVENTS.containsKey(albumPath)) {
				event = ALBUM_CACHE_CLEAR_EVENTS.get(albumPath);
			}
		}
		
		return event;
	}
	/**
	 * @return The logged in user's username or an empty string if not logged in.
	 */
	private static String getUsername() {
		String username = null;
		// A missing login manager and a null username both end up as "".
		if(Host.getInstance().getLoginManager() != null) {
			username = Host.getInstance().getLoginManager().getUsername();
		}
		if(username == null) {
			username = "";
		}
		return username;
	}
	
	// Return singleton instance for the given cache, creating if necessary.
	private static ManageableCache getCache(CacheContext cacheContext, String cacheName, String cacheKey) {
		// Soft references let the garbage collector reclaim an idle cache; a cleared reference
		// counts as missing and is replaced by a fresh instance over the same directory.
		synchronized(contextMap) {
			ManageableCache cache = null;

			// Look for cache by context.
			Map<String, SoftReference<ManageableCache>> cachesMap = contextMap.get(cacheContext);
			if(cachesMap != null) {

				// Look for cache by key.
				SoftReference<ManageableCache> cacheReference = cachesMap.get(cacheKey);
				if(cacheReference != null) {

					// Get cache from soft reference, null if gone.
					ManageableCache tmpCache = cacheReference.get();
					if(tmpCache != null) {
						Log.i(TAG, "Reusing singleton: " + getRootRelativePath(cacheContext, cacheKey));
						cache = tmpCache;
					}
				}
			}

			// If not found, create it.
			if(cache == null) {
				Log.i(TAG, "Creating singleton: " + getRootRelativePath(cacheContext, cacheKey));
				// create enters the contextMap monitor again, which Java allows because this
				// thread already holds it.
				cache = create(cacheContext, cacheName, cacheKey);
			}
			
			return cache;
		}
	}
	
	// Create and return a new cache instance.
	private static ManageableCache create(CacheContext cacheContext, String cacheName, String cacheKey) {
		synchronized(contextMap) {
			ManageableCache cache;

			// Get cache map for given context.
			HashMap<String, SoftReference<ManageableCache>> cacheMap = contextMap.get(cacheContext);
			// Context maps are made lazily, so contextMap holds only contexts that have had a
			// cache created; freeResources with no context relies on that.
			if(cacheMap == null) {
				cacheMap = new HashMap<String, SoftReference<ManageableCache>>();
				contextMap.put(cacheContext, cacheMap);
			}

			// Create the requested cache.
			String rootRelativePath = getRootRelativePath(cacheContext, cacheKey);
			// Creates the directory even for the media store cache, which is constructed without
			// it.
			File cachePath = getCachePath(rootRelativePath);
			if(CACHE_THUMBNAILS.equals(cacheName)) {
				cache = createThumbCache(cachePath, rootRelativePath);
			} else if(CACHE_FULLVIEW.equals(cacheName)) {
				cache = createFullSizeCache(cachePath, rootRelativePath);
			} else if(CACHE_API_FINDSTUFF.equals(cacheName)) {
				cache = createApiFindStuffCache(cachePath, rootRelativePath);
			} else if(CACHE_API_ACTIVITY_STREAM.equals(cacheName)) {
				cache = createApiActivityStreamCache(cachePath, rootRelativePath);
			} else if(CACHE_API_ALBUM.equals(cacheName)) {
				cache = createApiAlbumCache(cachePath, rootRelativePath);
			} else if(CACHE_API_ALBUM_LIST.equals(cacheName)) {
				cache = createApiAlbumListCache(cachePath, rootRelativePath);
			} else if(CACHE_API_USER_INFO.equals(cacheName)) {
				cache = createApiUserInfoCache(cachePath, rootRelativePath);
			} else if(CACHE_API_USER_RECENT.equals(cacheName)) {
				cache = createApiUserRecentCache(cachePath, rootRelativePath);
			} else if(CACHE_API_USER_TAGGED.equals(cacheName)) {
				cache = createApiUserTaggedCache(cachePath, rootRelativePath);
			} else if(CACHE_API_SEARCH.equals(cacheName)) {
				cache = createApiSearchCache(cachePath, rootRelativePath);
			} else if(CACHE_FRIEND_ICON.equals(cacheName)) {
				cache = createFriendIconCache(cachePath, rootRelativePath);
			} else if(CACHE_API_FRIEND_LIST.equals(cacheName)) {
				cache = createApiFriendListCache(cachePath, rootRelativePath);
			} else if(CACHE_MEDIA_STORE_THUMBS.equals(cacheName)) {
				cache = createMediaStoreThumbCache(rootRelativePath);
			} else if(CACHE_PROFILE_PIC.equals(cacheName)) {
				cache = createProfilePicIconCache(cachePath, rootRelativePath);
			} else {
				// Unknown names, null included, end here with an exception instead of a null
				// cache.
				throw new RuntimeException("Unsupported cache: context=" + cacheContext + ", name=" + cacheName);
			}

			// Add the cache to the cache map.
			cacheMap.put(cacheKey, new SoftReference<ManageableCache>(cache));
			
			return cache;
		}
	}
	
	// Build the specified cache key based in the unique info.
	private static String buildCacheKey(String cacheName, String[] uniqueInfo) {
		// Example: "album_list" with {"bob"} gives "album_list." + MD5 of "bob"; with null or {}
		// the key is just "album_list". Parts are joined without a separator before hashing.
		String cacheKey = cacheName;
		if((uniqueInfo != null) && (uniqueInfo.length > 0)) {
			StringBuilder sb = new StringBuilder();

			// Build the unique value from the unique info.
			for(String unique : uniqueInfo) {
				sb.append(unique);
			}
			String uniqueString = sb.toString();
			String uniqueMD5 = Utilities.calculateMd5(uniqueString);
			// Reuses the builder: it is emptied, then filled with name, separator and hash.
			sb.delete(0, sb.length());
			sb.append(cacheKey);
			sb.append(DYNAMIC_NAME_SEPARATOR);
			sb.append(uniqueMD5);
			cacheKey = sb.toString();
			if(Host.debug()) {
				Log.d(TAG, "Cache key generated: cacheName=" + cacheName + ", uniqueInfo=" + uniqueString + ", key=" + cacheKey);
			}
		}
		return cacheKey;
	}

	private static String getRootRelativePath(CacheContext cacheContext, String cacheName) {
		// PUBLIC with key thumbnails gives "/public/thumbnails"; an empty key gives the context
		// root "/public/".
		return cacheContext.getPathName() + '/' + cacheName;
	}
	
	private static File getCachePath(String rootRelativePath) {
		// File(parent, child) places the slash-led relative path under the app cache directory.
		// mkdirs runs on every call, so a directory removed by a purge is made again on the next
		// lookup.
		File appCacheDir = Host.getInstance().getAppContext().getCacheDir();
		File cacheDir = new File(appCacheDir, rootRelativePath);
		Log.i(TAG, "Ensuring cache path exists: " + cacheDir.getAbsolutePath());
		cacheDir.mkdirs();
		return cacheDir;
	}
	
	private static ManageableCache createFullSizeCache(File cachePath, String displayName) {
		return new FullSizeCache(displayName, cachePath, 0, 10);
	}

	private static ManageableCache createThumbCache(File cachePath, String displayName) {
		Log.i(TAG, "Creating ThumbCache: " + displayName);
		return new ThumbCache(displayName, cachePath, 50, 400);
	}

	private static ManageableCache createFriendIconCache(File cachePath, String displayName) {
		Log.i(TAG, "Creating FriendIconCache: " + displayName);
		return new FriendIconCache(displayName, cachePath, 20, 200);
	}

	private static ManageableCache createProfilePicIconCache(File cachePath, String displayName) {
		Log.i(TAG, "Creating ProfilePicCache: " + displayName);
		return new ProfilePicCache(displayName, cachePath, 10, 200);
	}

	private static ManageableCache createApiActivityStreamCache(File cachePath, String displayName)
	{
		return createApiCache(cachePath, displayName, null, CACHE_API_ACTIVITY_STREAM_LIFETIME, CACHE_API_ACTIVITY_STREAM_SIZE);
	}
	
	private static ManageableCache createApiAlbumCache(File cachePath, String displayName)
	{
		return createApiCache(cachePath, displayName, null, CACHE_API_ALBUM_LIFETIME, CACHE_API_ALBUM_SIZE);
	}
	
	private static ManageableCache createApiAlbumListCache(File cachePath, String displayName)
	{
		return createApiCache(cachePath, displayName, null, CACHE_API_ALBUM_LIST_LIFETIME, CACHE_API_ALBUM_LIST_SIZE);
	}
	
	private static ManageableCache createApiFindStuffCache(File cachePath, String displayName)
	{
		return createApiCache(cachePath, displayName, null, CACHE_API_FINDSTUFF_LIFETIME, CACHE_API_FINDSTUFF_SIZE);
	}
	
	private static ManageableCache createApiUserInfoCache(File cachePath, String displayName)
	{
		return createApiCache(cachePath, displayName, null, CACHE_API_USER_INFO_LIFETIME, CACHE_API_USER_INFO_SIZE);
	}

	private static ManageableCache createApiUserRecentCache(File cachePath, String displayName)
	{
		return createApiCache(cachePath, displayName, null, CACHE_API_USER_RECENT_LIFETIME, CACHE_API_USER_RECENT_SIZE);
	}
	
	private static ManageableCache createApiUserTaggedCache(File cachePath, String displayName)
	{
		return createApiCache(cachePath, displayName, null, CACHE_API_USER_TAGGED_LIFETIME, CACHE_API_USER_TAGGED_SIZE);
	}
	
	private static ManageableCache createApiSearchCache(File cachePath, String displayName)
	{
		return createApiCache(cachePath, displayName, null, CACHE_API_SEARCH_LIFETIME, CACHE_API_SEARCH_SIZE);
	}
	
	private static ManageableCache createApiFriendListCache(File cachePath, String displayName)
	{
		// Uses the album lifetime and size constants: one day and 500,000.
		return createApiCache(cachePath, displayName, null, CACHE_API_ALBUM_LIFETIME, CACHE_API_ALBUM_SIZE);
	}
	
	/**
	 * Every API cache is built with a null validation policy; only lifetime and size vary by name.
	 */
	private static ManageableCache createApiCache(File cachePath, String displayName, CachedApiService.CacheValidationPolicy policy, long maxLifetime, long maxCacheSize)
	{
		Log.i(TAG, "Creating API Cache: " + displayName + ", maxLifetime=" + maxLifetime + ", maxCacheSize=" + maxCacheSize + ", cleanUpInterval=" + CACHE_API_CLEANUP_INTERVAL);
		return new CachedApiService(Host.getInstance().getApiService(), cachePath, policy, maxLifetime, maxCacheSize, CACHE_API_CLEANUP_INTERVAL);
	}
	
	private static ManageableCache createMediaStoreThumbCache(String displayName) {
		Log.i(TAG, "Creating MediaStoreThumbCache: " + displayName);
		// The only cache built without a directory or display name; the name appears only in the
		// log.
		return new MediaStoreThumbCache();
	}

	// Free resources using given criteria.
	private static void freeResources(ResourceType resourceType, CacheContext cacheContext, String cacheName, String[] uniqueInfo) {
		if(Host.debug()) {
			Log.d(TAG, "freeResources: " + debugString(cacheContext, cacheName, uniqueInfo));
		}
		// Holds contextMap for the whole walk, so no cache is added or replaced meanwhile.
		synchronized(contextMap) {

			// Iterate over active contexts.
			Collection<CacheContext> cacheContexts = getCacheContexts(cacheContext);
			for(CacheContext currentCacheContext : cacheContexts) {

				// If cache is not loaded and name is not specified, then nothing to do.
				Map<String, SoftReference<ManageableCache>> cachesMap = contextMap.get(currentCacheContext);
				// Without a name, only loaded caches are visited. With a name, the cache is
				// fetched or created, so a named free works even in a context never used before.
				if((cachesMap == null) && (cacheName == null)){
					if(Host.debug()) {
						Log.d(TAG, "Cache " + currentCacheContext + " is not loaded, skipping");
					}
					continue;
				}

				// Iterate over requested caches.
				Collection<ManageableCache> caches = getCaches(currentCacheContext, cachesMap, cacheName, uniqueInfo);
				for(ManageableCache cache : caches) {
					
					// Free the appropriate resources.
					switch(resourceType) {
					// ALL frees disk before memory.
					case ALL:
						cache.freeDiskResources();
						cache.freeMemoryResources();
						break;
					case MEMORY:
						cache.freeMemoryResources();
						break;
					case DISK:
						cache.freeDiskResources();
						break;
					}
				}
			}
		}
	}

	// Return cache contexts using given criteria.
	private static Collection<CacheContext> getCacheContexts(CacheContext cacheContext) {
		Collection<CacheContext> cacheContexts;

		// Get all active cache contexts if context is not specified.
		if(cacheContext == null) {
			// Live key set of contextMap; callers hold the contextMap monitor while it is
			// iterated.
			cacheContexts = contextMap.keySet();
		} else {
			cacheContexts = new ArrayList<CacheContext>(1);
			cacheContexts.add(cacheContext);
		}
		
		return cacheContexts;
	}
	
	// Return caches using given criteria.
	private static Collection<ManageableCache> getCaches(CacheContext cacheContext, Map<String, SoftReference<ManageableCache>> cachesMap, String cacheName, String[] uniqueInfo) {
		Collection<ManageableCache> caches;

		// Get all caches from cache map if name is not specified.
		if(cacheName == null) {
			// Live caches are returned as they are. A cleared reference is re-created through
			// getCache only when its key parses to a name in CACHE_NAMES, and is otherwise
			// skipped.
			Collection<String> keys = cachesMap.keySet();
			caches = new ArrayList<ManageableCache>();
			for(String key : keys) {
				ManageableCache loadedCache = cachesMap.get(key).get();
				String keyCacheName = parseCacheName(key);
				if(loadedCache != null) {
					caches.add(loadedCache);
				} else if(keyCacheName != null) {
					// Re-creation stores a new value under a key that is already present, which
					// leaves the key set being iterated unchanged.
					caches.add(getCache(cacheContext, keyCacheName, key));
				}
			}
		} else {

			// Get specified cache.
			caches = new ArrayList<ManageableCache>(1);
			// Goes through the uniqueInfo overload, so the key is rebuilt exactly as the public
			// getters build it.
			ManageableCache cache = getCache(cacheContext, cacheName, uniqueInfo);
			if(cache != null) {
				caches.add(cache);
			}
		}
		
		return caches;
	}
	
	// Discover cache keys for static and dynamic caches.
	private static Map<String, Boolean> discoverCacheKeys(CacheContext cacheContext) {
		// Static names are listed whether or not their directory exists; dynamic keys come only
		// from directories present on disk.
		Map<String, Boolean> foundCacheKeys = new HashMap<String, Boolean>();

		// Static caches.
		for(String cacheName : CACHE_NAMES) {
			foundCacheKeys.put(cacheName, true);
		}
		
		// Dynamically named caches.
		String rootRelativePath = getRootRelativePath(cacheContext, "");
		// getCachePath also creates the context root if it is missing, so listFiles has a
		// directory to read.
		File cachePath = getCachePath(rootRelativePath);
		File[] subDirs = cachePath.listFiles(new DynamicallyNamedCacheFilter());
		if(subDirs != null) {
			for(File subDir : subDirs) {
				foundCacheKeys.put(subDir.getName(), false);
			}
		}
		
		return foundCacheKeys;
	}
	
	// Parse the cache name from the specified cache key.
	private static String parseCacheName(String cacheKey) {
		// Examples: "thumbnails" gives "thumbnails"; "album.<md5>" gives "album"; "activity.<md5>"
		// gives null because activity is not in CACHE_NAMES; null or "" gives null.
		String result = null;
		if(!StringUtils.isEmpty(cacheKey)) {
			if(CACHE_NAMES_LIST.contains(cacheKey)) {
				result = cacheKey;
			} else {
				int separatorIndex = cacheKey.indexOf(DYNAMIC_NAME_SEPARATOR);
				if(separatorIndex >= 0) {
					String tmpCacheName = cacheKey.substring(0, separatorIndex);
					if(CACHE_NAMES_LIST.contains(tmpCacheName)) {
						result = tmpCacheName;
					}
				}
			}
		}
		return result;
	}
	
	// Delete directory or file.
	private static void delete(File fileOrDir) {
		// Files go to deleteQuietly. Anything else goes to deleteDirectory, whose exceptions are
		// caught and logged only when Host.debug() is on.
		if(fileOrDir.isFile()) {
			if(Host.debug()) {
				Log.d(TAG, "Deleting file: " + fileOrDir.getAbsolutePath());
			}
			FileUtils.deleteQuietly(fileOrDir);
		} else {
			try {
				if(Host.debug()) {
					Log.d(TAG, "Deleting directory: " + fileOrDir.getAbsolutePath());
				}
				FileUtils.deleteDirectory(fileOrDir);
			} catch(Exception e) {
				if(Host.debug()) {
					Log.d(TAG, "Failed to delete directory: " + fileOrDir.getAbsolutePath(), e);
				}
			}
		}			
	}
	
	private static String debugString(CacheContext cacheContext, String cacheName, String[] uniqueInfo) {
		// Example output: cacheContext=PRIVATE,cacheName=album,uniqueInfo=[bob /a ]; null
		// uniqueInfo gives empty brackets.
		StringBuffer sb = new StringBuffer();
		sb.append("cacheContext=");
		sb.append(cacheContext);
		sb.append(",cacheName=");
		sb.append(cacheName);
		sb.append(",uniqueInfo=[");
		if(uniqueInfo != null) {
			for(String item : uniqueInfo) {
				sb.append(item);
				sb.append(" ");
			}
		}
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Chooses which release freeResources calls on each cache.
	 */
	private enum ResourceType {
		ALL,
		MEMORY,
		DISK
	}
	
	// Cache contexts.
	public enum CacheContext {
		/**
		 * Each path name begins with a slash and forms the first segment of every cache directory
		 * in its context.
		 */
		PUBLIC("/public"),
		PRIVATE("/private");

		private String pathName;
		
		private CacheContext(String pathName) {
			this.pathName = pathName;
		}
		
		public String getPathName() {
			return pathName;
		}
	}
	
	/**
	 * Accepts every plain file and any directory whose name is not in CACHE_NAMES. Purge deletes
	 * whatever it accepts, which includes dynamically named directories the purge loop has not
	 * already removed.
	 */
	private static class AlienFileFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			boolean result = true;
			
			if(pathname.isDirectory()) {
				String dirName = pathname.getName();
				if(CACHE_NAMES_LIST.contains(dirName)) {
					result = false;
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Accepts directories named prefix.rest whose prefix before the first dot is in CACHE_NAMES,
	 * such as album.<md5>; plain files and bare names such as album are rejected.
	 */
	private static class DynamicallyNamedCacheFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			boolean result = false;
			
			if(pathname.isDirectory()) {
				int separatorIndex = pathname.getName().indexOf(DYNAMIC_NAME_SEPARATOR);
				if(separatorIndex >= 0) {
					String cacheName = pathname.getName().substring(0, separatorIndex);
					result = CACHE_NAMES_LIST.contains(cacheName);
				}
			}
			
			return result;
		}
	}
}
