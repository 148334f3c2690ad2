/*
 * Holds app-wide configuration and framework access behind one lazily created instance: the app
 * Context, the login manager, the API service factory, host names, timeouts, cache placeholder
 * resource ids and flags, each set through setters and read elsewhere. Static helpers reach that
 * instance through getInstance() and return null or false, instead of failing, when the Context or
 * login manager has not been set. setAppContext() should run first, since it also derives the
 * external cache directory and several instance methods call straight into the Context. Login
 * state is delegated entirely to the configured LoginManager.
 */
package com.bellazo.android.commons;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.api.ApiServiceFactory;
import com.bellazo.android.commons.service.ForegroundService;
import com.bellazo.android.commons.utils.Image;
import com.bellazo.android.commons.utils.StorageUtils;
import com.bellazo.api.service.model.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * A singleton type class that handles access to the android framework and
 * app-wide settings.
 * <p>
 * Uses initialization-on-demand holder pattern.
 */
public class Host {

	/**
	 * The JVM initializes this nested class only on the first getInstance() call, so the instance
	 * is created lazily and exactly once without explicit locking.
	 */
	private static class SingletonHolder {
		public static final Host INSTANCE = new Host();
	}

	public static Host getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public static boolean debug() {
		return getInstance().isDebug();
	}

	/**
	 * False when no LoginManager has been set, so callers that run before setup see a logged-out
	 * state.
	 */
	public static boolean isLoggedIn() {
		return (getInstance().getLoginManager() != null)
				&& getInstance().getLoginManager().isLoggedIn();
	}

	public static Bitmap getBitmap(final Uri uri) {
		Bitmap bitmap = null;

		final Host host = getInstance();
		final Context context = host.getAppContext();

		// Without a Context nothing is loaded and null is returned; a missing file is logged and
		// also yields null.
		if (context != null) {
			try {
				bitmap = Image.load(context, uri);
			} catch (final FileNotFoundException e) {
				Log.e(host.getAppName(), "File not found: " + uri, e);
			}

			// The native heap size is logged whenever a Context exists, including after a failed
			// load.
			Log.d(host.getAppName(),
					"Native heap size after loading bitmap: "
							+ Debug.getNativeHeapAllocatedSize());
		}

		return bitmap;
	}

	public static Bitmap getBitmap(final int resId) {
		Bitmap bitmap = null;

		final Host host = getInstance();
		final Context context = host.getAppContext();

		if (context != null) {
			final BitmapFactory.Options opts = Image.highQualityARGBOptions();

			bitmap = Image.decodeResource(context.getResources(), resId, opts);

			Log.d(host.getAppName(),
					"Native heap size after loading bitmap: "
							+ Debug.getNativeHeapAllocatedSize());
		}

		return bitmap;
	}

	public static Rect getBitmapSize(final int resId) {
		Rect bounds = null;

		final Context context = getInstance().getAppContext();

		if (context != null) {
			bounds = Image.getSize(context, resId);
		}

		return bounds;
	}

	public static String getString(final int strResId) {
		String value = null;
		if (getInstance().getAppContext() != null) {
			value = getInstance().getAppContext()
					.getString(strResId);
		}
		return value;
	}
	
	/**
	 * The format arguments are applied by Context.getString(int, Object...), which formats the
	 * resource string like String.format; without a Context, null comes back.
	 */
	public static String getString(final int strResId, Object... formatParams) {
		String value = null;
		if (getInstance().getAppContext() != null) {
			value = getInstance().getAppContext()
					.getString(strResId, formatParams);
		}
		return value;
	}

	/**
	 * Get the host app's version code.
	 *
	 * @return the versionCode from the package manager.
	 */
	public int getVersionCode() {
		// Integer.MAX_VALUE is returned when no Context is set or the package lookup fails, so
		// that result compares greater than any real version code.
		int version = Integer.MAX_VALUE;
		PackageInfo packInfo;
		try {
			packInfo = getPackageInfo();
			if (packInfo != null) {
				version = packInfo.versionCode;
			}
		} catch (final NameNotFoundException e) {
			Log.e(appName, "Could not locate own package info for some reason");
		}

		return version;
	}

	/**
	 * Get the version name from the package manager.
	 *
	 * @return the application version string
	 */
	public String getVersionName() {
		String version = null;
		PackageInfo packInfo;
		try {
			packInfo = getPackageInfo();
			if (packInfo != null) {
				version = packInfo.versionName;
			}
		} catch (final NameNotFoundException e) {
			Log.e(appName, "Could not locate own package info for some reason");
		}

		return version;
	}

	/**
	 * Looks up this app's own package with no extra flags; returns null, without throwing, when no
	 * Context is set.
	 */
	public PackageInfo getPackageInfo() throws NameNotFoundException {
		PackageInfo packInfo = null;
		if (appContext != null) {
			packInfo = appContext.getPackageManager().getPackageInfo(
					appContext.getPackageName(), 0);
		}
		return packInfo;
	}

	/**
	 * Used as the log tag for every Log call in this class until setAppName() replaces it.
	 */
	private String appName = "PBAPP";

	private boolean debug;
	private boolean monitorTermsOfUse;

	private LoginManager loginManager;
	private ApiServiceFactory apiServiceFactory;
	private String host;
	private String apiHost;
	private String authorityBase;
	private int profilePicCachePlaceholder;
	private String buildType;

	private int thumbCachePlaceholder;
	private int fullCachePlaceholder;
	private int friendIconCachePlaceholder;

	/**
	 * Created on first use by getDataTransferMap(), so it stays null until something asks for it.
	 */
	private Map<String, Object> dataTransferMap;

	private int connectionTimeout;
	private int soTimeout;

	private Context appContext;

	private int defaultDeviceSettingsXml;

	private Class<? extends ForegroundService> foregroundService;

	/**
	 * Derived in setAppContext(); there is no separate setter, so it only changes when the Context
	 * does.
	 */
	private File externalCacheDir;

	private Host() {
	}

	public int getProfilePicCachePlaceholder() {
		return profilePicCachePlaceholder;
	}

	public void setProfilePicCachePlaceholder(final int profilePicCachePlaceholder) {
		this.profilePicCachePlaceholder = profilePicCachePlaceholder;
	}

	/**
	 * @return the application Context
	 */
	public Context getAppContext() {
		return appContext;
	}

	public void setAppContext(final Context appContext) {
		this.appContext = appContext;
		// The cache directory is recomputed from each new Context, keeping it in step with
		// appContext.
		this.externalCacheDir = StorageUtils.getExternalCacheDir(appContext);
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(final String appName) {
		this.appName = appName;
	}

	public boolean isDebug() {
		return debug;
	}

	/**
	 * Detect whether the manifest has debuggable set to true.
	 */
	public void detectDebug() {
		PackageInfo pkgInfo = null;
		try {
			// appContext is used here without a null check, so setAppContext() must have been
			// called first.
			pkgInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);

			final int flags = pkgInfo.applicationInfo.flags;
			// Masking isolates the manifest's debuggable bit, and any nonzero result means
			// debuggable; a failed lookup below forces false, overwriting any value from
			// setDebug().
			debug = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (final NameNotFoundException e) {
			debug = false;
		}

		if (debug) {
			Log.w(appName,
					"Application manifest debuggable attribute set to true.  Debug/development features enabled!");
		}
	}

	/**
	 * Overrides the detected value; a later detectDebug() call replaces it again.
	 */
	public void setDebug(final boolean debug) {
		this.debug = debug;
	}

	public int getThumbCachePlaceholder() {
		return thumbCachePlaceholder;
	}

	public void setThumbCachePlaceholder(final int thumbCachePlaceholder) {
		this.thumbCachePlaceholder = thumbCachePlaceholder;
	}

	public int getFullCachePlaceholder() {
		return fullCachePlaceholder;
	}

	public void setFullCachePlaceholder(final int fullCachePlaceholder) {
		this.fullCachePlaceholder = fullCachePlaceholder;
	}

	public int getFriendIconCachePlaceholder() {
		return friendIconCachePlaceholder;
	}

	public void setFriendIconCachePlaceholder(final int friendIconCachePlaceholder) {
		this.friendIconCachePlaceholder = friendIconCachePlaceholder;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(final int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * This, getMainLooper() and getDeviceId() call the Context directly and need setAppContext()
	 * to have run.
	 */
	public ContentResolver getContentResolver() {
		return appContext.getContentResolver();
	}

	public Looper getMainLooper() {
		return appContext.getMainLooper();
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(final int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public boolean getMonitorTermsOfUse() {
		return monitorTermsOfUse;
	}

	public void setMonitorTermsOfUse(final boolean monitorTermsOfUse) {
		this.monitorTermsOfUse = monitorTermsOfUse;
	}

	public LoginManager getLoginManager() {
		return loginManager;
	}

	public void setLoginManager(final LoginManager loginManager) {
		this.loginManager = loginManager;
	}

	/**
	 * Null when no LoginManager is set, as with getUsername() below.
	 */
	public User getUser() {
		return getLoginManager() != null ?
				getLoginManager().getUser() : null;
	}

	public String getUsername() {
		return getLoginManager() != null ?
				getLoginManager().getUsername() : null;
	}

	/**
	 * Delegates each call to the factory passed to setApiServiceFactory(), which must be set
	 * first.
	 */
	public ApiService getApiService() {
		return apiServiceFactory.createApiService();
	}

	public ApiServiceFactory getApiServiceFactory() {
		return apiServiceFactory;
	}

	public void setApiServiceFactory(final ApiServiceFactory apiServiceFactory) {
		this.apiServiceFactory = apiServiceFactory;
	}

	/**
	 * Lazily creates the shared map and hands out the same instance on every later call, so
	 * entries put by one caller are visible to the next.
	 */
	public Map<String, Object> getDataTransferMap() {
		if (dataTransferMap == null) {
			dataTransferMap = new HashMap<String, Object>();
		}
		return dataTransferMap;
	}

	public int getDefaultDeviceSettingsXml() {
		return defaultDeviceSettingsXml;
	}

	public void setDefaultDeviceSettingsXml(final int defaultDeviceSettingsXml) {
		this.defaultDeviceSettingsXml = defaultDeviceSettingsXml;
	}

	public String getDeviceId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getHost() {
		return host;
	}

	public void setHost(final String host) {
		this.host = host;
	}

	public String getApiHost() {
		return this.apiHost;
	}

	public void setApiHost(final String apiHost) {
		this.apiHost = apiHost;
	}

	public Class<? extends ForegroundService> getForegroundService() {
		return foregroundService;
	}

	public void setForegroundService(final Class<? extends ForegroundService> foregroundService) {
		this.foregroundService = foregroundService;
	}

	public void setAuthorityBase(final String authority) {
		this.authorityBase = authority;
	}

	public String getAuthorityBase() {
		return authorityBase;
	}

	public String getBuildType() {
		return buildType;
	}

	public void setBuildType(final String buildType) {
		this.buildType = buildType;
	}

	public File getExternalCacheDir() {
		return externalCacheDir;
	}
}
