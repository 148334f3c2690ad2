package com.bellazo.android.commons.activity.misc;

/**
 * Shows the about page bundled in the assets. Subclasses trap the page's event links.
 */
public abstract class AboutActivity extends WebViewActivity {

	@Override
	protected String getUrl() {
		return getAssetUrl("about.html");
	}
}
