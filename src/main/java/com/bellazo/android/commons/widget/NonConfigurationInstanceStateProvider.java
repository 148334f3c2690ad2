package com.bellazo.android.commons.widget;

/**
 * Simple interface so widgets can pull non configuration instance
 * state from their host context without using a specific type
 * of host context.
 * 
 *
 */
public interface NonConfigurationInstanceStateProvider {
	/**
	 * Get non configuration instance state by key.
	 * @param key key for the state to pull
	 * @return state object, if found; null if not found
	 */
	Object getLastNonConfigurationInstanceState(String key);
}
