/*
 * Base activity that shows one WebView, opening the page given by getUrl(). Subclasses decide
 * through trapUrl which link navigations they handle themselves. The nested client loads every
 * untrapped link into the same view and always reports the navigation as handled, so navigation
 * never leaves this view. onDestroy detaches that client.
 */
package com.bellazo.android.commons.activity.misc;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellazo.android.commons.R;
import com.bellazo.android.commons.activity.BaseActivity;

public abstract class WebViewActivity extends BaseActivity {

	protected WebView webView;

	protected abstract String getUrl();

	protected abstract boolean trapUrl(final String url);

	protected String getAssetUrl(final String assetPath) {
		return "file:///android_asset/" + assetPath;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.misc_web_view);
		webView = (WebView)findViewById(R.id.misc_web_view_web_view);
		webView.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY);
		webView.loadUrl(getUrl());
		webView.setWebViewClient(new MonitorWebViewClient());
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			//sever the final link to the webview incantation
			webView.setWebViewClient( null );
		}
		super.onDestroy();
	}

	private class MonitorWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A true result from trapUrl means the subclass consumed the URL, and the page stays
			// as it is.
			if (!trapUrl(url)) {
				view.loadUrl(url);
			}
			// Always true, so the WebView never navigates on its own; untrapped URLs are loaded
			// explicitly above.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

}
