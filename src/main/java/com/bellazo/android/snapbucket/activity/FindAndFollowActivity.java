/*
 * Fetches a signed URL for the mobile site's friends page in a background task, then loads it in a
 * WebView with JavaScript enabled. onCreate sets up the views and starts the request through
 * getUrl. While getUrlTask is non-null, onStart shows a progress dialog fragment. onGetUrlComplete
 * clears the task, removes that dialog, and either loads the URL or shows an error dialog fragment
 * whose text is passed in a Bundle. Cancelling the progress dialog cancels the task and finishes
 * the activity, and onDestroy detaches the listener. The forward button refreshes the sharing
 * services before finishing.
 */
package com.bellazo.android.snapbucket.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.dialog.AlertDialog;
import com.bellazo.android.commons.dialog.SimpleDialogFragment;
import com.bellazo.android.commons.share.SharingServiceProvider;
import com.bellazo.android.commons.task.SecureApiTask;
import com.bellazo.android.commons.utils.DefaultSimpleAsyncTaskListener;
import com.bellazo.android.commons.utils.ServerUtils;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.widget.NavBar;
import com.bellazo.api.service.SiteLoginStrategy;
import com.bellazo.api.service.model.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity that takes users through the site-based find and follow.
 */
public class FindAndFollowActivity extends BaseSnapbucketFragmentActivity {

    private static final Logger logger = LoggerFactory.getLogger(FindAndFollowActivity.class);

    private static final String SOURCE = "find_and_follow";

    /**
     * Dialog fragment ids matched in onCreateDialogFragment.
     */
    private static final int DIALOG_GETTING_URL = 1;

    private static final int DIALOG_ERROR = 2;

    /**
     * Bundle key that carries the error text from onGetUrlComplete to createErrorDialog.
     */
    private static final String DIALOG_ARG_MESSAGE = "message";

    private NavBar nbNav;

    private WebView wvMain;

    private View vBusyIndicator;

    /**
     * Non-null only while the URL request is pending; onStart uses it to decide whether to show
     * progress, and onGetUrlComplete compares against it to ignore stale results.
     */
    private GetFindAndFollowUrlAsyncTask getUrlTask;

    /**
     * The caller receives the result under RequestCodes.FindAndFollow.
     */
    public static void startActivityForResult(Activity activity, String source) {
        activity.startActivityForResult(makeIntent(activity, source), RequestCodes.FindAndFollow);
    }

    private static Intent makeIntent(Context context, String source) {
        Intent intent = new Intent(context, FindAndFollowActivity.class);
        intent.putExtra("source", source);
        return intent;
    }

    @Override
    public String getSourceTrackingEvent() {
        // Tracking event name reported for reaching this screen.
        return "goto_find_friends";
    }

    @Override
    public String getSource() {
        return SOURCE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_and_follow);

        nbNav = (NavBar)findViewById(R.id.nb_nav);
        nbNav.setForwardButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to block repeat taps; onResume re-enables it.
                nbNav.setEnabled(false);
                // always refresh the sharing services before leaving
                SharingServiceProvider sharingService = SharingServiceProvider.getInstance(Host.getInstance().getAppContext(),
                    Host.getInstance().getUser());
                sharingService.refresh();
                finish();
            }
        });

        vBusyIndicator = findViewById(R.id.ll_busy_indicator);

        wvMain = (WebView)findViewById(R.id.wv_main);
        wvMain.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        wvMain.setBackgroundColor(getResources().getColor(android.R.color.black));
        WebSettings webSettings = wvMain.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        // This client keeps every navigation inside the WebView and toggles the busy indicator
        // around page loads.
        wvMain.setWebViewClient(new FindAndFollowWebViewClient());

        // Runs on every onCreate, so a recreated activity starts a fresh request.
        getUrl();
    }

    @Override
    protected DialogFragment onCreateDialogFragment(int id, Bundle args) {
        DialogFragment frag;
        switch (id) {
            case DIALOG_GETTING_URL:
                frag = createGettingUrlDialog(args);
                break;
            case DIALOG_ERROR:
                frag = createErrorDialog(args);
                break;
            default:
                frag = super.onCreateDialogFragment(id, args);
        }
        return frag;
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops a task that finishes after destruction from calling
        // onGetUrlComplete on this activity.
        if (getUrlTask != null) {
            getUrlTask.setSimpleAsyncTaskListener(null);
            getUrlTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The request starts in onCreate, so the progress dialog is shown here once the activity
        // is visible, but only while it is still pending.
        if (getUrlTask != null) {
            showDialogFragment(DIALOG_GETTING_URL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        nbNav.setEnabled(true);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    private DialogFragment createErrorDialog(Bundle args) {
        // The creator ignores its own args parameter and uses this message, captured from the
        // arguments passed when the fragment was requested.
        String message = args.getString(DIALOG_ARG_MESSAGE);
        return new SimpleDialogFragment<AlertDialog>(new SimpleDialogFragment.DialogCreator<AlertDialog>() {
            @Override
            public AlertDialog onCreateDialog(Bundle args) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FindAndFollowActivity.this);
                builder.setTitle(R.string.find_and_follow_dialog_error_title);
                builder.setMessage(message);
                builder.setCancelable(true);
                builder.setNeutralButton(R.string.compose_message_dialog_error_b_neutral, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The neutral button only closes the dialog; the activity stays open.
                        dialog.dismiss();
                    }
                });
                return builder.create();
            }
        });
    }

    private DialogFragment createGettingUrlDialog(Bundle args) {
        DialogFragment frag = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                ProgressDialog dialog = new ProgressDialog(FindAndFollowActivity.this);
                dialog.setMessage(getString(R.string.find_and_follow_dialog_getting_url_message));
                dialog.setIndeterminate(true);
                return dialog;
            }
            // Backing out of the progress dialog cancels any pending request and leaves the
            // screen, since there is no URL to show.
            @Override
            public void onCancel(DialogInterface dialog) {
                if (getUrlTask != null) {
                    getUrlTask.cancel(true);
                }
                finish();
            }
        };
        frag.setCancelable(true);
        return frag;
    }

    /**
     * A WebViewClient that shows the busy indicator while a page is loading.
     */
    private class FindAndFollowWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets this WebView load every URL itself instead of handing it off.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (logger.isDebugEnabled()) {
                logger.debug("Loading " + url);
            }
            // VISIBLE and INVISIBLE (not GONE) keep the indicator's layout space during and
            // between loads.
            vBusyIndicator.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (logger.isDebugEnabled()) {
                logger.debug("Loaded " + url);
            }
            vBusyIndicator.setVisibility(View.INVISIBLE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }
    }

    /**
     * Runs a SiteLoginStrategy for the given user; postStrategyExecute stores the signed URL for
     * onGetUrlComplete.
     */
    private class GetFindAndFollowUrlAsyncTask extends SecureApiTask<SiteLoginStrategy> {

        private String signedUrl;

        public GetFindAndFollowUrlAsyncTask(User user) {
            super(user);
        }

        public String getSignedUrl() {
            return signedUrl;
        }

        @Override
        protected SiteLoginStrategy createStrategy() {
            String siteUrl = "https://" + ServerUtils.getMobileHost() + "/friends?snapbucket=1";
            return new SiteLoginStrategy(user, siteUrl);
        }

        @Override
        protected void postStrategyExecute(SiteLoginStrategy strategy) {
            // Called after the strategy executes; the value is read through getSignedUrl.
            signedUrl = strategy.getSignedUrl();
        }
    }

    private void getUrl() {
        // Replaces any earlier reference, so only this task's completion passes the identity
        // check.
        getUrlTask = new GetFindAndFollowUrlAsyncTask(Host.getInstance().getUser());
        getUrlTask.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {
            @Override
            public void onPostExecute(SimpleAsyncTask task) {
                onGetUrlComplete((GetFindAndFollowUrlAsyncTask)task);
            }
        });
        getUrlTask.run();
    }

    private void onGetUrlComplete(GetFindAndFollowUrlAsyncTask task) {
        // Results from a task that onDestroy or a newer request replaced are ignored.
        if (task == getUrlTask) {
            getUrlTask.setSimpleAsyncTaskListener(null);
            getUrlTask = null;
            removeDialogFragment(DIALOG_GETTING_URL);

            if (task.isSuccess()) {
                wvMain.loadUrl(task.getSignedUrl());
            } else {
                String message;
                // Uses a generic message when there is no exception, otherwise includes the
                // exception's message.
                if (task.getException() == null) {
                    message = getString(R.string.find_and_follow_message_get_url_failed);
                } else {
                    message = getString(R.string.find_and_follow_message_get_url_failed_exception, task.getException().getMessage());
                }
                // Capacity 1 because only the message goes into the Bundle.
                Bundle args = new Bundle(1);
                args.putString(DIALOG_ARG_MESSAGE, message);
                showDialogFragment(DIALOG_ERROR, args);
            }
        }
    }

}
