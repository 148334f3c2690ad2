/*
 * Runs a share service's sign-in inside a WebView and reports the outcome to the caller. onCreate
 * reads the extras, shows the progress dialog and starts GetShareUrlAsyncTask. That task builds a
 * redirect URL, gets it signed through SiteLoginStrategy and hands the result to
 * onSiteLoginStrategyResult, which loads it or fails. MonitorWebViewClient shows the dialog while
 * pages load and catches the callback and denial URLs. Every outcome ends in handleFinish, which
 * sets the result and then either refreshes connections or closes; dialogLock guards the dialog
 * state shared by showWorking and close.
 */
package com.bellazo.android.commons.activity.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.R;
import com.bellazo.android.commons.activity.BaseActivity;
import com.bellazo.android.commons.share.SharingServiceProvider;
import com.bellazo.android.commons.utils.DefaultSimpleAsyncTaskListener;
import com.bellazo.android.commons.utils.ServerUtils;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.SiteLoginStrategy;
import com.bellazo.api.service.exception.APIException;

import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a background URL request, a web viewer, and callback/result handler(s) to support the configuration of a share service.
 */
public class ConfigureShareActivity extends BaseActivity {
    private static final Logger logger = LoggerFactory.getLogger(ConfigureShareActivity.class);

    public static final String EXTRA_SHARE_SERVICE = "share_service";
    public static final String EXTRA_PERFORM_REFRESH = "perform_refresh";

    /**
     * RESULT_FAIL hides Activity.RESULT_OK (-1) inside this class, so callers must compare
     * against these constants, not the Activity ones.
     */
    public static final int RESULT_OK = Activity.RESULT_FIRST_USER;
    /**
     * Because -1 is also Activity.RESULT_CANCELED's counterpart RESULT_OK, a caller using the
     * platform constants would read a failure as success.
     */
    public static final int RESULT_FAIL = -1;
    /**
     * Set when the user cancels the progress dialog, so the outcome of the sign-in is not known.
     */
    public static final int RESULT_UNKNOWN = -2;

    private static final String SCHEME = "https://";
    private static final String HANDLER = "/connectcb/";
    /**
     * Custom-scheme URL that is never actually loaded; shouldOverrideUrlLoading catches any URL
     * starting with it as the success signal.
     */
    private static final String CALLBACK_URL = "pbapp://localhost";
    private static final String REDIRECT_URL_PREFIX = SCHEME + ServerUtils.getWebHost() + HANDLER;
    private static final String REDIRECT_URL_SUFFIX = "_start?display=touch&callback=" + URLEncoder.encode(CALLBACK_URL);
    /**
     * Prefix of the URL the server redirects to when the user refuses access; it is matched with
     * startsWith, so any value after "denied=" counts.
     */
    private static final String REDIRECT_URL_DENIED = REDIRECT_URL_PREFIX + "twitter_callback?denied=";

    private WebView webView;

    /**
     * Read once in onCreate; handleFinish uses it to choose between refreshing connections and
     * closing at once.
     */
    private boolean performRefresh;
    /**
     * Non-null while a refresh is running, so a second handleFinish (for example from cancelling
     * the dialog during the refresh) does not start another one; close resets it.
     */
    private SimpleAsyncTask refreshTask;

    /**
     * Guards progressDialog so that showWorking and close do not create or dismiss it at the same
     * time.
     */
    private Object dialogLock = new Object();
    private ProgressDialog progressDialog;

    public static Intent makeIntent(final Context context, final String shareService, final boolean performRefresh) {
        final Intent intent = new Intent(context, ConfigureShareActivity.class);
        intent.putExtra(EXTRA_SHARE_SERVICE, shareService);
        intent.putExtra(EXTRA_PERFORM_REFRESH, performRefresh);
        return intent;
    }

    public static void startActivity(final Context context, final String shareService) {
        startActivity(context, shareService, false);
    }

    public static void startActivity(final Context context, final String shareService, final boolean performRefresh) {
        context.startActivity(makeIntent(context, shareService, performRefresh));
    }

    public static void startActivityForResult(final Activity activity, final int requestCode, final String shareService) {
        startActivityForResult(activity, requestCode, shareService, false);
    }

    public static void startActivityForResult(final Activity activity, final int requestCode, final String shareService, final boolean performRefresh) {
        activity.startActivityForResult(makeIntent(activity, shareService, performRefresh), requestCode);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.performRefresh = getIntent().getBooleanExtra(EXTRA_PERFORM_REFRESH, false);
        // The flag now lives only in the field, so the intent no longer carries it.
        getIntent().removeExtra(EXTRA_PERFORM_REFRESH);

        setContentView(R.layout.share_configure_web);

        this.webView = (WebView) findViewById(R.id.share_configure_web_view);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the WebView from offering to store the sign-in credentials.
        this.webView.getSettings().setSavePassword(false);
        this.webView.setWebViewClient(new MonitorWebViewClient());

        // The dialog goes up before the signed URL is fetched, because nothing is shown in the
        // WebView until onSiteLoginStrategyResult loads a page.
        showWorking(true);
        startConfiguration(getIntent().getStringExtra(EXTRA_SHARE_SERVICE));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.webView != null) {
            // don't leave any trace of the login session
            if (logger.isDebugEnabled()) {
                logger.debug("Clearing cache, form data and history.");
            }
            // Removes every cookie in the app-wide CookieManager, not only this page's, each time
            // the activity stops.
            CookieManager.getInstance().removeAllCookie();
        }
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    private void handleSuccess() {
        // configuration was successful (hopeful, not guaranteed), refresh the connections if requested then close
        Toast.makeText(this, "Configuration complete.", Toast.LENGTH_SHORT).show();
        handleFinish(RESULT_OK);
    }

    private void handleFinish(final int resultCode) {

        // tell the caller whether or not the configuration was successful
        Intent intent = new Intent();
        // The service name is echoed back so a caller handling several services can tell which one
        // this result is for.
        intent.putExtra(EXTRA_SHARE_SERVICE, getIntent().getStringExtra(EXTRA_SHARE_SERVICE));
        // The result is set before any refresh, so it is already in place when close eventually
        // calls finish.
        setResult(resultCode, intent);

        if (performRefresh) {
            doRefresh();
        } else {
            close();
        }
    }

    private void doRefresh() {
        if (refreshTask != null) {
            logger.debug("Already refreshing.");
        } else {
            // The listener shows the dialog when the refresh starts and closes the activity when
            // it ends, so the activity stays open until the refresh completes.
            refreshTask = SharingServiceProvider.getInstance(ConfigureShareActivity.this, Host.getInstance().getUser()).refresh(new DefaultSimpleAsyncTaskListener() {
                @Override
                public void onPreExecute(final SimpleAsyncTask task) {
                    logger.debug("About to refresh connections.");
                    // while the connections are being refreshed, show the working dialog
                    showWorking(true);
                }

                @Override
                public void onPostExecute(final SimpleAsyncTask task) {
                    logger.debug("Finished refreshing connections.");
                    ConfigureShareActivity.this.close();
                }
            });
        }
    }

    private void close() {
        synchronized (this.dialogLock) {
            // Stops any page still loading so that no further WebViewClient callbacks fire while
            // the activity finishes.
            this.webView.stopLoading();
            // The dialog is dismissed before finish(), because showWorking does nothing once
            // isFinishing() is true and would leave it showing.
            showWorking(false);
            finish();
            // Cleared here as well, in case showWorking skipped the dismissal because the activity
            // was already finishing.
            this.progressDialog = null;
            this.refreshTask = null;
        }
    }

    private void onSiteLoginStrategyResult(final String result) {
        // Null comes from GetShareUrlAsyncTask when the APIException path left the result unset.
        if (result == null) {
            // error, nothing to configure, problem should already be logged, let caller know its unsuccessful
            handleFinish(RESULT_FAIL);
        } else {
            // load up the web view with the configuration URL
            this.webView.loadUrl(result);
        }
    }

    /**
     * Handle showing and hiding the "Working" screen. The "Working" screen stays up until a
     * page has finished loading.
     * 
     * @param working
     *            true to show the "Working" screen, false to remove it.
     */
    private void showWorking(final boolean working) {
        synchronized (this.dialogLock) {
            // don't care about working state any longer if we are gonna finish
            if (!isFinishing()) {
                // Only one dialog exists at a time; repeated calls with true while it is showing
                // do nothing.
                if (working && this.progressDialog == null) {
                    // cancelling the dialog finishes with an unknown result
                    this.progressDialog = ProgressDialog.show(ConfigureShareActivity.this, "", "Connecting, please wait...", true, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            // If the dialog was shown again during a refresh, the cancel
                            // overwrites the result with RESULT_UNKNOWN, and the refreshTask guard
                            // stops a second refresh.
                            handleFinish(RESULT_UNKNOWN);
                        }
                    });
                } else if (!working && this.progressDialog != null) {
                    this.progressDialog.dismiss();
                    this.progressDialog = null;
                }
            }
        }
    }

    private void startConfiguration(final String shareService) {
        // retrieve the proper signed URL
        final GetShareUrlAsyncTask task = new GetShareUrlAsyncTask();
        task.execute(shareService);
    }

    /**
     * Background URL retrieval.
     */
    private class GetShareUrlAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(final String... params) {
            // Stays null if the API call throws, which onSiteLoginStrategyResult treats as
            // RESULT_FAIL.
            String result = null;

            // the first and only param is the service to configure
            String shareService = params[0];

            if (logger.isDebugEnabled()) {
                logger.debug("Starting background job to retrieve site login url: " + shareService);
            }

            final String siteLoginUrl = REDIRECT_URL_PREFIX + shareService + REDIRECT_URL_SUFFIX;
            if (logger.isDebugEnabled()) {
                logger.debug("Site login URL: " + siteLoginUrl);
            }

            // The strategy pairs the current user with the unsigned URL; after execute it exposes
            // the signed version through getSignedUrl.
            final SiteLoginStrategy strategy = new SiteLoginStrategy(Host.getInstance().getLoginManager().getUser(), siteLoginUrl);
            try {
                Host.getInstance().getApiService().execute(strategy);
                result = strategy.getSignedUrl();
                if (logger.isDebugEnabled()) {
                    logger.debug("Signed share service configuration URL: " + result);
                }
            } catch (APIException e) {
                logger.error("Failed to retrieve configuration URL.", e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            if (logger.isDebugEnabled()) {
                logger.debug("SiteLoginStrategy result: " + result);
            }
            // onPostExecute runs on the UI thread, so the WebView and the dialog can be touched
            // from here.
            onSiteLoginStrategyResult(result);
        }
    }

    private class MonitorWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            if (logger.isDebugEnabled()) {
                logger.debug("Loading URL: " + url);
            }
            boolean handled = false;
            // Returning true for the callback stops the WebView from trying to load the
            // custom-scheme URL.
            if (url.startsWith(CALLBACK_URL)) {
                // we've reached the callback URL, treat it as success
                handled = true;
                handleSuccess();
            } else if (url.startsWith(REDIRECT_URL_DENIED)) {
                // it explicitly wasn't successful, no error message is created/handled, just bail
                handled = true;
                // A denial finishes with RESULT_FAIL, without the toast.
                handleFinish(RESULT_FAIL);
            }
            // False lets the WebView load every other URL itself, including the provider's own
            // sign-in pages.
            return handled;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            if (logger.isDebugEnabled()) {
                logger.debug("Page started, URL: " + url);
            }
            super.onPageStarted(view, url, favicon);
            // Each new page brings the dialog back, so the user sees progress between redirects.
            showWorking(true);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            if (logger.isDebugEnabled()) {
                logger.debug("Page finished, URL: " + url);
            }
            super.onPageFinished(view, url);
            // The dialog comes down once a page has loaded, so the user can interact with the
            // sign-in form.
            showWorking(false);
        }
    }
}
