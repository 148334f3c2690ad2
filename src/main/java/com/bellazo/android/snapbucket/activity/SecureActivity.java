/*
 * Base activity that hides its content behind a login widget until a user is logged in. Every view
 * passed to setContentView or addContentView goes into one FrameLayout root and is recorded as
 * secured. onResume then shows either that content or the widget, which is created on first need.
 * A successful login goes through processLogin, and whether the widget existed is saved with the
 * instance state so it can be rebuilt after recreation.
 */
package com.bellazo.android.snapbucket.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.LoginManager;
import com.bellazo.android.commons.activity.register.RegisterActivity;
import com.bellazo.android.commons.utils.DialogUtils;
import com.bellazo.android.commons.widget.LoginWidget;
import com.bellazo.android.commons.widget.LoginWidgetListener;
import com.bellazo.android.commons.widget.OAuthLogin;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;
import com.bellazo.api.service.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SecureActivity extends BaseSnapbucketActivity {
	private static final int DIALOG_LOGIN_FAILURE = 2305;
	private static final int DIALOG_LOGIN_PROGRESS = 2306;
	
	// request code used when starting the registration screen
	private static final int REQUEST_REGISTRATION = 1000;
		
	private static final String STATE_LOGIN_CONTROL_CREATED = "login_control_created";
	
	private static final Logger logger = LoggerFactory.getLogger(SecureActivity.class);
	
	/**
	 * Holds every view placed in root through the content methods; none is ever removed, and all
	 * are switched together between VISIBLE and GONE.
	 */
	private List<View> securedContent = new ArrayList<View>(1);
	private FrameLayout root;
	private LoginWidget loginWidget;
	/**
	 * Carries a message from a widget callback to onPrepareDialog for the next progress or failure
	 * dialog. It is cleared once applied, so a reused dialog keeps its previous text unless a new
	 * message is set.
	 */
	private String dialogMessage;
	private ViewGroup.LayoutParams loginControlLayoutParams;
	
	/**
	 * Set whenever the login control is shown and cleared on each stop, so the abandoned event
	 * fires only for a stop that follows showing the control while no user is logged in.
	 */
	private boolean loginAttempted;
	
	/**
	 * A registration that returns RESULT_OK only calls the onUserLoggedIn hook; hiding the login
	 * control is left to the next onResume, which asks the login manager.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_REGISTRATION:
			if (resultCode == RESULT_OK) {
				onUserLoggedIn();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;			
		}
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		root = new FrameLayout(this);
		// Uses the base setContentView so root itself is not recorded as secured; subclass layouts
		// go inside it through the overrides below.
		super.setContentView(root);
		
		// After recreation, a widget that existed before is rebuilt and attached at once instead
		// of waiting for onResume.
		if (savedInstanceState != null) {
			boolean loginControlCreated = savedInstanceState.getBoolean(STATE_LOGIN_CONTROL_CREATED, false);
			if (loginControlCreated) {
				createLoginControl();
				root.addView(loginWidget.getView(), loginControlLayoutParams);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case DIALOG_LOGIN_FAILURE:
			AlertDialog.Builder loginFailure = new AlertDialog.Builder(this);
			loginFailure.setTitle(R.string.secure_error_dialog_title);
			// An empty message at creation gives the alert a message area that onPrepareDialog can
			// later fill with dialogMessage.
			loginFailure.setMessage("");
			loginFailure.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onLoginFailedDialogDismissed();					
				}
			});
			result = loginFailure.create();
			break;
		case DIALOG_LOGIN_PROGRESS:
			ProgressDialog loginProgress = new ProgressDialog(this);
			loginProgress.setTitle(R.string.secure_progress_dialog_title);
			// Cancelling the progress dialog also cancels the login in progress through the
			// widget.
			loginProgress.setCancelable(true);
			loginProgress.setIndeterminate(true);
			loginProgress.setMessage("");
			loginProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelLogin();					
				}
			});
			result = loginProgress;			
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_LOGIN_CONTROL_CREATED, loginWidget != null);
	}
	
	@Override
	public void onSaveNonConfigurationInstanceState(Map<String, Object> state) {
		super.onSaveNonConfigurationInstanceState(state);
		if (loginWidget != null) {
			loginWidget.onSaveNonConfigurationInstanceState(state);
		}
	}
		
	@Override
	public void setContentView(int layoutResID) {
		// Inflated against root without attaching, so root supplies the layout params; the view is
		// then added and recorded as secured.
		View content = getLayoutInflater().inflate(layoutResID, root, false);
		root.addView(content);
		setSecuredContentView(content);
	}
	
	/**
	 * The view is always appended, so every view still attached to root stays hidden while
	 * logged out.
	 */
	private void setSecuredContentView(View view) {
		securedContent.add(view);
	}

	@Override
	public void setContentView(View view) {
		root.addView(view);
		setSecuredContentView(view);
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		root.addView(view, params);
		setSecuredContentView(view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The decision is made on every resume, so the content is hidden again if no user is
		// logged in when the activity returns.
		if (Host.getInstance().getLoginManager().isLoggedIn()) {
			hideLoginControl();			
		} else {
			showLoginControl();
		}	
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (loginAttempted && !Host.isLoggedIn()) {
			SnapbucketTracking.event("mobile_connect_abandoned");
		}
		
		loginAttempted = false;
	}
	
	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		root.addView(view, params);
		securedContent.add(view);
	}

	private void hideLoginControl() {
		if (loginWidget != null && loginWidget.getView().getVisibility() == View.VISIBLE) {
			logger.debug("Hiding login control");
			loginWidget.getView().setVisibility(View.GONE);
		}
		
		for (View securedView : securedContent) {
			if (securedView.getVisibility() != View.VISIBLE) {
				logger.debug("Displaying secured view");
				securedView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void onLoginFailedDialogDismissed() {
		// After a failure, the activity closes only when the widget reports it is finished;
		// otherwise the user stays on the login control.
		if (loginWidget.isFinished()) {
			finish();
		}
	}

	private void showLoginControl() {
		// Runs on every resume while logged out, so the started event is sent again each time.
		loginAttempted = true;
		SnapbucketTracking.event("mobile_connect_started");
		
		for (View securedView : securedContent) {
			if (securedView.getVisibility() != View.GONE) {
				logger.debug("Hiding secured content");
				securedView.setVisibility(View.GONE);
			}
		}
		
		// The widget is created once and then reused; its view fills root through the match-parent
		// layout params.
		if (loginWidget == null) {
			logger.debug("Creating login control");
			createLoginControl();
			root.addView(loginWidget.getView(), loginControlLayoutParams);
		}
		
		if (loginWidget.getView().getVisibility() != View.VISIBLE) {
			logger.debug("Displaying login control");
			loginWidget.getView().setVisibility(View.VISIBLE);
		}
	}
	
	private void cancelLogin() {
		loginWidget.cancelLogin();
	}
	
	/**
	 * Order matters: the login manager records the user before the onUserLoggedIn hook runs, and
	 * the content is shown last, so a subclass that finishes in the hook does so with the user
	 * already logged in.
	 */
	protected void processLogin(User user) {
		LoginManager manager = Host.getInstance().getLoginManager();
		manager.login(user);
		onUserLoggedIn();
		hideLoginControl();
	}
	
	/**
	 * Hook for subclasses; the base version only logs. It is called after a successful widget
	 * login and after a registration that returns RESULT_OK.
	 */
	protected void onUserLoggedIn() {
		logger.debug("onUserLoggedIn()");
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_LOGIN_FAILURE:
			if (dialogMessage != null) {
				((AlertDialog) dialog).setMessage(dialogMessage);
				dialogMessage = null;
			}
			break;
		case DIALOG_LOGIN_PROGRESS:
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			if (dialogMessage != null) {
				progressDialog.setMessage(dialogMessage);
				dialogMessage = null;
			}
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}
	
	/**
	 * Creates the widget, its full-size layout params and its listener but does not attach it;
	 * both callers add the view to root right after.
	 */
	protected void createLoginControl() {	    
	    loginWidget = new OAuthLogin(this);
		
		loginControlLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		loginWidget.setLoginWidgetListener(new LoginWidgetListener() {			
			@Override
			public void loginStarted() {
				showDialog(DIALOG_LOGIN_PROGRESS);
			}		

			@Override
			public void loginSucceeded(User user) {
				SnapbucketTracking.event("mobile_connect_success");
				processLogin(user);				
			}

			// Keeps the message for onPrepareDialog and skips the dialog when the activity is
			// already finishing.
			@Override
			public void loginFailed(int reason, String message) {
				SnapbucketTracking.event("mobile_connect_fail");
				dialogMessage = message;
				if (!isFinishing()) {
					showDialog(DIALOG_LOGIN_FAILURE);
				}
			}	

			@Override
			public void loginFinished() {
				DialogUtils.removeDialogSafe((Activity) SecureActivity.this, DIALOG_LOGIN_PROGRESS);
			}
			
				// onBusy reuses the progress dialog with a new message; onClearBusy and
				// loginFinished both remove it.
				@Override
			public void onBusy(String message) {
				dialogMessage = message;
				showDialog(DIALOG_LOGIN_PROGRESS);
			}			
				
				@Override
			public void onClearBusy() {
				removeDialogSafe(DIALOG_LOGIN_PROGRESS);
			}

			@Override
			public void onRegisterRequested() {
				startActivityForResult(RegisterActivity.createIntent(SecureActivity.this), REQUEST_REGISTRATION);
			}

			@Override
			public void onPrivacyRequested() {
				String url = getString(R.string.global_privacy_url);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}

			@Override
			public void onTermsRequested() {
				String url = getString(R.string.global_terms_url);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}

			@Override
			public void passwordResetRequested() {			
				// open the password reset url
				String url = getString(R.string.secure_password_reset_url);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
				startActivity(i);
			}
	    });
	}

}
