package com.bellazo.android.commons.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.bellazo.android.commons.R;
import com.bellazo.android.commons.network.NetworkStatus;
import com.bellazo.android.commons.task.LoginTask;
import com.bellazo.android.commons.utils.DefaultSimpleAsyncTaskListener;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.model.User;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login form view; failures reach the listener through loginFailed, with one of the result codes
 * below and a message for display.
 */
public class Login extends FrameLayout {
	// Result codes
	public final static int MISSING_USERNAME = 100;
	public final static int MISSING_PASSWORD = 200;
	public final static int NETWORK_NOT_AVAILABLE = 300;
	public final static int LOGIN_FAILED = 400;
	
	private static final Logger logger = LoggerFactory.getLogger(Login.class);
	
	// Views
	private EditText usernameEdit;
	private EditText passwordEdit;
	private Button loginButton;
	private Button forgotButton;
	private Button registerButton;
	
	// The task that will be created to do the actual work.
	private LoginTask loginTask;
	/**
	 * Key for the running task in the state map that is kept across configuration changes.
	 */
	private final static String STATE_LOGIN_TASK = Login.class.getName() + "_loginTask";
	
	// The external listener
	private LoginListener loginListener;
	
	/**
	 * Constructor
	 * @param context
	 */
	public Login(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public Login(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public Login(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Register the login listener
	 * @param loginListener the listener to register, or null to unregister
	 */
	public void setLoginListener(LoginListener loginListener) {
		this.loginListener = loginListener;
	}
	
	/**
	 * Cancel the login process, returns true if the async task was successfully canceled.
	 */
	public boolean cancelLogin() {
		boolean doneCanceling = false;
		if (loginTask != null) {
			doneCanceling = loginTask.cancel(true);
			// The task is kept when cancel fails, so its result still reaches loginTaskComplete.
			if (doneCanceling) {
				loginTask = null;
			}
		}
		return doneCanceling;
	}

	/**
	 * Lets an instance created after a configuration change pick up the running task in init.
	 */
	public void onSaveNonConfigurationInstanceState(Map<String, Object> state) {
		if (loginTask != null) {
			state.put(STATE_LOGIN_TASK, loginTask);
		}
	}
	
	
	//------------------------------------------------------------------------
	// Private methods
	//------------------------------------------------------------------------
	
	
	private void init() {
		// Inflate the view
		LayoutInflater.from(getContext()).inflate(R.layout.login, this, true);

		// Find the views
		usernameEdit = (EditText) findViewById(R.id.login_username_edit);
		passwordEdit = (EditText) findViewById(R.id.login_password_edit);
		loginButton = (Button) findViewById(R.id.login_login_button);
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
		forgotButton = (Button) findViewById(R.id.login_forgot_button);
		forgotButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				firePasswordResetRequested();
			}
		});
		registerButton = (Button) findViewById(R.id.login_register_button);
		registerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fireRegisterRequested();
			}
		});
		
		// See if the task was run previously
		Context context = getContext();
		// Reattaches a task started by a previous instance; the new listener routes its completion
		// to this view.
		if (context instanceof NonConfigurationInstanceStateProvider) {
			loginTask = (LoginTask) ((NonConfigurationInstanceStateProvider) context).getLastNonConfigurationInstanceState(STATE_LOGIN_TASK);
		}
		if (loginTask != null) {
			registerLoginTaskListener();
		}
	}
	
	/**
	 * Attempt to log in if everything is ok
	 */
	private void attemptLogin() {
		
		//Make sure the network is up
		if (NetworkStatus.isConnected()) {
			String username = usernameEdit.getText().toString();
			String password = passwordEdit.getText().toString();
			boolean validated = validateFields(username, password);
			if (validated) {
				doLogin(username, password);
			}
		}
		else {
			// The network is checked before the fields, so an offline attempt reports
			// NETWORK_NOT_AVAILABLE even when the fields are empty.
			logger.info("Aborting login, network not available");
			fireLoginFailed(NETWORK_NOT_AVAILABLE, getContext().getString(R.string.login_msg_network_required));
		}
	}
	
	/**
	 * Reports only the first problem, username before password; isEmpty rejects null or "", but
	 * whitespace-only text passes.
	 */
	private boolean validateFields(String username, String password) {
		boolean result = false;
		
		if (StringUtils.isEmpty(username)) {
			fireLoginFailed(MISSING_USERNAME, getContext().getString(R.string.login_msg_username_required));
		}
		else if (StringUtils.isEmpty(password)) {
			fireLoginFailed(MISSING_PASSWORD, getContext().getString(R.string.login_msg_password_required));
		}
		else {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Fire that the user requested a password reset
	 */
	private void firePasswordResetRequested() {
		if (loginListener != null) {
			loginListener.passwordResetRequested();
		}
	}
	
	/**
	 * Fire the login failed event
	 * @param result the failure reason
	 */
	private void fireLoginFailed(int result, String message) {
		if (loginListener != null) {
			loginListener.loginFailed(result, message);
		}
	}
	
	/**
	 * Fire the login started event
	 */
	private void fireLoginStarted() {
		if (loginListener != null) {
			loginListener.loginStarted();
		}
	}
	
	/**
	 * Fire the login finished event
	 */
	private void fireLoginFinished() {
		if (loginListener != null) {
			loginListener.loginFinished();
		}
	}
	
	/**
	 * Fire the login succeeded event
	 */
	private void fireLoginSucceeded(User user) {
		if (loginListener != null) {
			loginListener.loginSucceeded(user);
		}
	}
	
	/**
	 * Fire that the user requested registration
	 */
	private void fireRegisterRequested() {
		if (loginListener != null) {
			loginListener.registerRequested();
		}
	}

	
	/**
	 * Perform the login
	 * @param username the username
	 * @param password the password
	 */
	private void doLogin(String username, String password) {
		// Replaces any earlier task; that task's completion is then ignored by the identity check
		// in loginTaskComplete.
		loginTask = new LoginTask(username, password);
		// The listener is set before run so the completion has a target, and loginStarted fires
		// before the task runs.
		registerLoginTaskListener();
		
		fireLoginStarted();
		loginTask.run();
	}
	
	/**
	 * Add the listener to the task
	 */
	private void registerLoginTaskListener() {
		loginTask.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {
			@Override
			public void onPostExecute(SimpleAsyncTask simpleAsyncTask) {
				loginTaskComplete((LoginTask) simpleAsyncTask);
			}
		});
	}
	
	/**
	 * Fire the login complete event. This will be fired regardless of success
	 * or failure.
	 */
	private void loginTaskComplete(LoginTask finishedTask) {
		// Ignores completions from tasks that were cancelled or replaced.
		if (loginTask != null && loginTask == finishedTask) {
			
			// loginFinished always comes before loginSucceeded or loginFailed.
			fireLoginFinished();
			
			// Determine message and broadcast event
			User user = loginTask.getUser();
			if (user == null) {
				Exception e = loginTask.getException();
				String message;
				if (e == null) {
					// No exception details available
					message = getContext().getString(R.string.login_msg_logon_failed);
				}
				else {
					// Use the exception details as part of the logon message
					message = getContext().getString(R.string.login_msg_logon_failed_exception, e.getClass().getSimpleName(), e.getMessage());
				}
				fireLoginFailed(LOGIN_FAILED, message);
			}
			else {
				fireLoginSucceeded(user);
			}
			
			
			// Cleared so the finished task is not saved or reattached later.
			loginTask = null;
		}
	}
	
	//------------------------------------------------------------------------
	// Listener method
	//------------------------------------------------------------------------
	public interface LoginListener {
		void passwordResetRequested();
		void loginStarted();
		void loginFinished();
		void loginSucceeded(User user);
		void loginFailed(int result, String message);
		void registerRequested();
	}
}
