package com.bellazo.android.snapbucket;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.api.ApiServiceFactory;
import com.bellazo.android.commons.api.DirectApiService;
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.android.commons.logging.ConfigurationHelper;
import com.bellazo.android.commons.network.NetworkStatus;
import com.bellazo.android.commons.settings.DeviceSettings;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager;
import com.bellazo.android.snapbucket.core.LoginManager;
import com.bellazo.android.snapbucket.db.CustomSetDBAdapter;
import com.bellazo.android.snapbucket.service.SnapbucketForegroundService;
import com.bellazo.android.snapbucket.supplier.MasterEffectSupplier;
import com.bellazo.api.core.PhotobucketAPI;

import java.util.Random;

/**
 * The application: sets up Host for every screen, task and service of the process, holds the
 * app-wide SnapbucketState and the custom set database, and runs the start-up work.
 */
public class SnapbucketApp extends Application {
	public static final String SETTING_API_CONSUMER_KEY = "apiConsumerKey";
	public static final String SETTING_API_CONSUMER_SECRET = "apiConsumerSecret";

	private static final String KEY_APP_STATE = "snapbucket_app_state";
	private static final int CONNECTION_TIMEOUT = 30000;
	private static final int SO_TIMEOUT = 60000;
	private static final Random RANDOM = new Random();

	private static SnapbucketApp instance;
	/**
	 * Side of the square final image, in pixels: 1024 x 1024 x 4 bytes is the size the camera and
	 * PrepareImageTask check against.
	 */
	private static int finalImageSize = 1024;

	private SnapbucketState appState;
	private Object transferData;
	private CustomSetDBAdapter database;

	public static SnapbucketApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		Host host = Host.getInstance();
		host.setAppContext(this);
		host.detectDebug();
		host.setBuildType(VersionInfo.BUILD_TYPE);
		host.setDefaultDeviceSettingsXml(R.xml.default_settings);
		DeviceSettings.init(this);
		ConfigurationHelper.configure();

		LoginManager loginManager = new LoginManager(this);
		loginManager.initialize();
		host.setLoginManager(loginManager);
		final DeviceSettings settings = DeviceSettings.getInstance();
		host.setApiServiceFactory(new ApiServiceFactory() {
			@Override
			public ApiService createApiService() {
				return new DirectApiService(settings.get(SETTING_API_CONSUMER_KEY),
						settings.get(SETTING_API_CONSUMER_SECRET));
			}

			@Override
			public ApiService createCachedApiService(CacheManager.CacheContext context, String portletId) {
				return (ApiService) CacheManager.getCache(context, portletId);
			}

			@Override
			public ApiService createCachedApiService(CacheManager.CacheContext context, String portletId,
					String[] groupIds) {
				return (ApiService) CacheManager.getCache(context, portletId, groupIds);
			}
		});
		host.setApiHost(PhotobucketAPI.API_SUBDOMAIN);
		// The capture screen checks for offers at start; changed terms are then asked for on resume.
		host.setMonitorTermsOfUse(true);
		host.setConnectionTimeout(CONNECTION_TIMEOUT);
		host.setSoTimeout(SO_TIMEOUT);
		host.setForegroundService(SnapbucketForegroundService.class);
		host.setThumbCachePlaceholder(R.drawable.snap_image_loading);
		host.setFullCachePlaceholder(R.drawable.snap_image_loading);
		host.setProfilePicCachePlaceholder(R.drawable.profile);
		host.setFriendIconCachePlaceholder(R.drawable.profile);

		database = new CustomSetDBAdapter(this).open();
		MasterEffectSupplier.INSTANCE.init();
	}

	/**
	 * The one state every screen shares; a screen re-created by the system brings it back from its
	 * saved bundle when this process no longer holds it.
	 */
	public SnapbucketState restoreAppState(Activity activity, Bundle savedInstanceState) {
		if (appState == null) {
			if (savedInstanceState != null) {
				savedInstanceState.setClassLoader(SnapbucketState.class.getClassLoader());
				appState = savedInstanceState.getParcelable(KEY_APP_STATE);
			}
			if (appState == null) {
				appState = new SnapbucketState();
			}
		}
		return appState;
	}

	public void saveAppState(Activity activity, Bundle outState) {
		outState.putParcelable(KEY_APP_STATE, appState);
	}

	/**
	 * Null until a screen has been created.
	 */
	public SnapbucketState getAppState() {
		return appState;
	}

	/**
	 * Hands an object to the next screen; retrieveTransferData gives it once.
	 */
	public void storeTransferData(Object data) {
		transferData = data;
	}

	public Object retrieveTransferData() {
		Object data = transferData;
		transferData = null;
		return data;
	}

	public CustomSetDBAdapter getDatabase() {
		return database;
	}

	public static boolean isFroyoOrBetter() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static int getFinalImageSize() {
		return finalImageSize;
	}

	public static void setFinalImageSize(int size) {
		finalImageSize = size;
	}

	public static String getRandomUserFlattery(Context context) {
		return randomItem(context, R.array.post_share_flattery);
	}

	public static String getRandomLoginReason(Context context) {
		return randomItem(context, R.array.login_reasons);
	}

	public static boolean canTransmit() {
		return NetworkStatus.canTransmit(SnapbucketPreferenceManager.isWifiOnlyEnabled());
	}

	private static String randomItem(Context context, int arrayId) {
		String[] items = context.getResources().getStringArray(arrayId);
		return items[RANDOM.nextInt(items.length)];
	}
}
