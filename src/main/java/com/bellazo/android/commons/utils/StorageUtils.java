package com.bellazo.android.commons.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageUtils {

	private static final Logger logger = LoggerFactory.getLogger(StorageUtils.class);
	
	/**
	 * Returns whether or not external storage is currently mounted.
	 */
	public static boolean isExternalAvailable() {
		
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}
	
	/**
	 * Returns whether or not we can write to external storage 
	 * (state is available and R/W).
	 */
	public static boolean canWriteToExternal() {
		boolean writeable = false;
		boolean readable = false;
		
		String storageState = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			// can read and write
			writeable = true;
			readable = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
			// can only read.
			writeable = false;
			readable = true;
		}
		else {
			// can neither read nor write
			writeable = false;
			readable = false;
		}
		
		return readable && writeable;
	}
	
	
	/**
	 * Get the best option for directory to hold cache files.
	 * @param context
	 * @return null if no context is given
	 */
	public static File getExternalCacheDir(Context context) {
		// A null context returns null without any fallback.
		File dir = null;
		
		if (context != null) {
			// Use the external cache directory API introduced in Froyo.
			if (Build.VERSION.SDK_INT > 7) {
				dir = getExternalCacheDirFroyo(context);
			}
			
			// fallback 
			if (dir == null) {
				logger.debug("Froyo method unavailable, using Environment.getExternalStorageDirectory");

				// fallback to SDCard approach
				StringBuilder sb = new StringBuilder();
				sb.append("/Android/data/").
					append(context.getPackageName()).
					append("/cache");
				
				// Builds <external root>/Android/data/<package>/cache; the directory is not
				// created here.
				dir = new File(Environment.getExternalStorageDirectory(), sb.toString());
			}
		}
		return dir;
	}
	
	private static File getExternalCacheDirFroyo(Context context) {
		File dir = null;
		try {
			logger.debug("Trying to get external cache dir using Froyo API method.");
			// Reflection keeps this call from being linked directly, and any failure here leaves
			// dir null.
			Method method = Context.class.getMethod("getExternalCacheDir");
			dir = (File) method.invoke(context);
		} catch (Exception e) {
			logger.warn("Method unavailable: Context.getExternalCacheDir");
		}
		return dir;
	}
	

}
