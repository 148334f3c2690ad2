/*
 * Embeds a WebView that takes the user through an OAuth login and reports the outcome to a
 * LoginWidgetListener. Attaching the view starts the flow. A request-token task runs, and its
 * callback builds the hosted login page from the returned next-step URL and loads it. The
 * WebViewClient then watches page starts for a fixed return address, whose oauth_token a second
 * task exchanges, together with the saved request secret, for a User. The state field records the
 * current step and decides how page events and the in-view indicator behave, while the busy flag
 * keeps the listener's onBusy and onClearBusy calls paired. Failures move to ERROR through
 * failLogin.
 */
package com.bellazo.android.commons.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.R;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.network.NetworkStatus;
import com.bellazo.android.commons.task.GetLoginRequestTokenTask;
import com.bellazo.android.commons.task.OAuthLoginTask;
import com.bellazo.api.service.model.User;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthLogin extends FrameLayout implements LoginWidget {
	private static final Logger logger = LoggerFactory.getLogger(OAuthLogin.class);
	
	/**
	 * Steps in the order they are reached: NONE until attached, REQUEST_TOKEN while the token task
	 * runs, INITIAL_LOAD until the first login page finishes, IN_PROGRESS while the user works in
	 * the page, RESOLVE_TOKEN while the user is fetched, then DONE or ERROR.
	 */
	private enum State {NONE, ERROR, REQUEST_TOKEN, INITIAL_LOAD, IN_PROGRESS, RESOLVE_TOKEN, DONE};
	
	private State state = State.NONE;
	
	private LoginWidgetListener loginListener;
	private String baseUrl;
	private String privacyUrl;
	private String termsUrl;
	/**
	 * Results of the request-token task; the secret is sent again with the returned oauth_token
	 * when the user is resolved.
	 */
	private String requestToken;
	private String requestSecret;
	private String requestUrl;
	private WebView wvLogin;
	private View vBusyIndicator;
	/**
	 * True between a listener onBusy and its matching onClearBusy; setBusy and clearBusy test it
	 * so neither event is sent twice in a row.
	 */
	private boolean busy;
	

	public OAuthLogin(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public OAuthLogin(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OAuthLogin(Context context) {
		super(context);
		init();
	}

	public boolean cancelLogin() {
		// not supported
		return false;
	}

	public View getView() {
		return this;
	}

	/**
	 * Only the two terminal states count as finished; NONE before attachment and every
	 * intermediate step report false.
	 */
	public boolean isFinished() {
		return (state == State.ERROR || state == State.DONE);
	}

	public void onSaveNonConfigurationInstanceState(
			Map<String, Object> stateMap) {
	}

	public void setLoginWidgetListener(LoginWidgetListener listener) {
		loginListener = listener;
	}

	@Override
	protected void onDetachedFromWindow() {
		if (logger.isDebugEnabled()) {
			logger.debug("onDetachedFromWindow()");
		}
		
		super.onDetachedFromWindow();
	}

	/**
	 * Starts the login on every attach; without a connection it fails at once and no token is
	 * requested.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (NetworkStatus.isConnected()) {
			// The anonymous subclass routes completion back into onLoginRequestTokenReceived,
			// which runs the next step.
			GetLoginRequestTokenTask requestTokenTask = new GetLoginRequestTokenTask() {
				@Override
				protected void onPostExecute() {
					onLoginRequestTokenReceived(this);
				}
			};
			
			// State and busy message are set before run() so the callback never sees an earlier
			// state.
			state = State.REQUEST_TOKEN;
			setBusy(getContext().getString(R.string.oauthlogin_message_request_token_in_progress));
			requestTokenTask.run();
		} else {
			failLogin(getContext().getString(R.string.oauthlogin_message_no_network));
		}
	}

	protected void fireOnBusy(String message) {
		if (loginListener != null) {
			loginListener.onBusy(message);
		}
	}

	protected void fireOnClearBusy() {
		if (loginListener != null) {
			loginListener.onClearBusy();
		}
	}

	protected void fireOnLoginFailed(int error, String errorMessage) {
		if (loginListener != null) {
			loginListener.loginFailed(error, errorMessage);
		}
	}

	protected void fireOnPrivacyRequested() {
		if (loginListener != null) {
			loginListener.onPrivacyRequested();
		}
	}

	protected void fireOnTermsRequested() {
		if (loginListener != null) {
			loginListener.onTermsRequested();
		}
	}

	private String buildLoginPageUrl(String nextStepUrl) {
		String loginUrl = null;
		
		try {
			URL continuationUrl = new URL(nextStepUrl);
			StringBuilder url = new StringBuilder();
			ApiService apiService = Host.getInstance().getApiService();
			
			url.append(continuationUrl.getProtocol());
			url.append("://");
			url.append("m.");
			url.append(continuationUrl.getHost());

			// Saved before the path is appended; the navigation checks and the terms and privacy
			// URLs are built on this origin.
			baseUrl = url.toString();
			
			url.append("/externallogin?oauth_token=");
			url.append(requestToken);
			url.append("&oauth_consumer_key=");
			url.append(apiService.getApiKey());
			url.append("&skin=snapbucket");
			
			loginUrl = url.toString();
		} catch (MalformedURLException mue) {
			loginUrl = null;
		}
		
		return loginUrl;
	}
	
	/**
	 * Sends onClearBusy only when a matching onBusy was sent.
	 */
	private void clearBusy() {
		if (busy) {
			busy = false;
			fireOnClearBusy();
		}
	}
	
	/**
	 * ERROR is recorded before notifying, so isFinished already returns true inside the listener's
	 * loginFailed.
	 */
	private void failLogin(String message) {
		state = State.ERROR;
		clearBusy();
		fireOnLoginFailed(LoginWidgetListener.LOGIN_FAILED, message);
	}
	
	private void fireOnLoginSucceeded(User user) {
		if (loginListener != null) {
			loginListener.loginSucceeded(user);
		}
	}

	/**
	 * Built from baseUrl on first use and cached afterwards; getTermsUrl works the same way.
	 */
	private String getPrivacyUrl() {
		if (privacyUrl == null) {
			privacyUrl = baseUrl + "/app/privacy";
		}
		
		return privacyUrl;
	}
	
	private String getTermsUrl() {
		if (termsUrl == null) {
			termsUrl = baseUrl + "/app/terms";
		}
		
		return termsUrl;
	}
	
	private void init() {
		// remove any cookies before the widget has been accessed externally
		// to prevent restoring a prior session
		CookieSyncManager.createInstance(getContext());
		CookieManager.getInstance().removeAllCookie();
		
		// The WebView gets JavaScript, no saved form data or passwords, and this widget's own
		// clients to watch navigation; the local start page shows until the login page is loaded.
		LayoutInflater.from(getContext()).inflate(R.layout.web_login, this, true);
		wvLogin = (WebView) findViewById(R.id.wv_login);
		wvLogin.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		wvLogin.setBackgroundColor(getContext().getResources().getColor(android.R.color.black));
		WebSettings webSettings = wvLogin.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		wvLogin.setWebViewClient(new LoginWebViewClient());
		wvLogin.setWebChromeClient(new LoginWebChromeClient());
		wvLogin.loadUrl("file:///android_asset/login_start.html");
		// In-view indicator for page loads after the first; the first load is signalled through
		// the listener instead.
		vBusyIndicator = findViewById(R.id.ll_busy_indicator);
	}
	
	/**
	 * On success keeps the token, secret and next-step URL and loads the login page in
	 * INITIAL_LOAD; the busy state stays set until that page finishes. A bad next-step URL or a
	 * failed task ends in failLogin, the latter with the task's exception message.
	 */
	private void onLoginRequestTokenReceived(GetLoginRequestTokenTask task) {
		if (task.isSuccess()) {
			requestToken = task.getToken();
			requestSecret = task.getSecret();
			requestUrl = task.getNextStep();
			String loginUrl = buildLoginPageUrl(requestUrl);

			if (loginUrl == null) {
				clearBusy();
				failLogin(getContext().getString(R.string.oauthlogin_message_request_token_bad_response));
			} else {
				state = State.INITIAL_LOAD;
				wvLogin.loadUrl(loginUrl);
			}
		} else {
			clearBusy();
			failLogin(getContext().getString(R.string.oauthlogin_message_request_token_failed, task.getException().getMessage()));
		}
	}
	
	/**
	 * Busy is cleared first in both outcomes, and DONE is set before loginSucceeded is sent.
	 */
	private void onUserAccessTokenReceived(OAuthLoginTask task) {
		clearBusy();
		
		if (task.isSuccess()) {
			state = State.DONE;
			fireOnLoginSucceeded(task.getUser());
		} else {
			failLogin(getContext().getString(R.string.oauthlogin_message_get_user_failed, task.getException().getMessage()));
		}
	}

	/**
	 * Any exception while reading the return URL, including one without a query string, is
	 * reported as a bad return URL.
	 */
	private void finishOAuthLogin(String snapbucketUrl) {
		try {
			String oauthToken = parseRequestToken(snapbucketUrl);
			
			retrieveUser(oauthToken);
		} catch (Exception e) {
			failLogin(getContext().getString(R.string.oauthlogin_message_bad_return_url, e.getMessage()));
		}
	}
	
	/**
	 * A return URL without oauth_token gives null here and fails the login; otherwise the token is
	 * exchanged together with requestSecret from the first step.
	 */
	private void retrieveUser(String oauthToken) {
		if (oauthToken == null) {
			failLogin(getContext().getString(R.string.oauthlogin_message_no_oauth_token));
		} else {
			state = State.RESOLVE_TOKEN;
			
			OAuthLoginTask oauthUserTask = new OAuthLoginTask(oauthToken, requestSecret) {
				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					onUserAccessTokenReceived(this);
				}
			};
	
			setBusy(getContext().getString(R.string.oauthlogin_message_get_user_in_progress));
			oauthUserTask.run();
		}
	}
	
    private void setBusy(String message) {
    	if (!busy) {
    		busy = true;
    		fireOnBusy(message);
    	}
    }
	
	/**
	 * Splits the query on '&' and each pair at its first '='; for ?oauth_token=abc&x=1&flag the
	 * map holds oauth_token to abc, x to 1 and flag to null, and abc is returned. Values are not
	 * URL-decoded, and a repeated key keeps its last value.
	 */
	private String parseRequestToken(String returnToUrl) throws MalformedURLException {
		URL url = new URL(returnToUrl);
		String params[] = url.getQuery().split("&");
		Map<String,String> paramMap = new HashMap<String, String>(params.length);
		
		for (int i = 0; i < params.length; i++) {
			int pos = params[i].indexOf('=');
			
			// entries without a value are mapped to null
			if (pos == -1) {
				paramMap.put(params[i], null);
			} else {
				paramMap.put(params[i].substring(0, pos), params[i].substring(pos + 1));
			}
		}
		
		return paramMap.get("oauth_token");
	}

	public class LoginWebChromeClient extends WebChromeClient {
	}
	
	private class LoginWebViewClient extends WebViewClient {

		/**
		 * Only the terms and privacy links on the login origin are kept out of the WebView and
		 * forwarded to the listener; returning false lets every other URL load normally.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean overrideUrlLoading = false;
			
			if (logger.isDebugEnabled()) {
				logger.debug("shouldOverrideUrlLoading: " + url);
			}

			if (url.startsWith(baseUrl)) {
				if (url.equals(getTermsUrl())) {
					fireOnTermsRequested();
					overrideUrlLoading = true;
				} else if (url.equals(getPrivacyUrl())) {
					fireOnPrivacyRequested();
					overrideUrlLoading = true;
				}
			}
			
			return overrideUrlLoading;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (logger.isDebugEnabled()) {
				logger.debug("Loading " + url);
			}
			
			// A page start at this fixed return address ends the web login; its query carries the
			// oauth_token read by finishOAuthLogin.
			if (url.startsWith("http://m.bellazo.com/snapbucket.html")) {
				vBusyIndicator.setVisibility(View.INVISIBLE);
				finishOAuthLogin(url);
			} else {
				// The in-view indicator appears only after the first page; during INITIAL_LOAD the
				// listener's busy message covers the wait.
				if (state == State.IN_PROGRESS) {
					vBusyIndicator.setVisibility(View.VISIBLE);
				}
				super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (logger.isDebugEnabled()) {
				logger.debug("Loaded " + url);
			}

			// The first page to finish while in INITIAL_LOAD moves the flow to IN_PROGRESS and
			// clears the listener's busy state.
			if (state == State.INITIAL_LOAD) {
				state = State.IN_PROGRESS;
				clearBusy();
			} else if (state == State.IN_PROGRESS) {
				vBusyIndicator.setVisibility(View.INVISIBLE);
			}

			
			super.onPageFinished(view, url);
		}

		/**
		 * Shows the local start page again in place of the error page, then ends the login with
		 * the WebView's error description.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			view.loadUrl("file:///android_asset/login_start.html");
			failLogin(description);
		}
	}

}
