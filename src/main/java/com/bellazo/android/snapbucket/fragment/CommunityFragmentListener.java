/*
 * Adds a popular-content click to the inherited media-row callbacks for username and media
 * selection.
 */
package com.bellazo.android.snapbucket.fragment;

public interface CommunityFragmentListener extends MediaRowListener {

	void onPopularClick();
	
}
