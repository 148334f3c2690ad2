/*
 * Contract for fragments whose displayed, cached content can be reloaded on demand.
 */
package com.bellazo.android.snapbucket.fragment;

public interface CachedContentFragment {

	public void refresh();
	
}
