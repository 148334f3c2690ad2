package com.bellazo.android.commons.activity.misc;

/**
 * Shows the help page bundled in the assets. Subclasses trap the page's event links.
 */
public abstract class HelpActivity extends WebViewActivity {

	@Override
	protected String getUrl() {
		return getAssetUrl("help.html");
	}
}
