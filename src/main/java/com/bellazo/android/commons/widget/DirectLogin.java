/*
 * Builds a login form from a layout with username and password fields and three buttons. A login
 * click checks the network and the fields, then starts a DirectLoginTask, and the task's
 * completion callback reports success or failure to an optional LoginWidgetListener. The running
 * task is held in one field. When the host context implements
 * NonConfigurationInstanceStateProvider, a task stored under STATE_LOGIN_TASK by
 * onSaveNonConfigurationInstanceState is picked up again in init and its callback reattached, so a
 * running task can carry over to a newly built view. Every listener notification is skipped when
 * no listener is set.
 */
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
import com.bellazo.android.commons.task.DirectLoginTask;
import com.bellazo.android.commons.utils.DefaultSimpleAsyncTaskListener;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.model.User;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Username and password login with a task to pull account details.
 *
 */
public class DirectLogin extends FrameLayout implements LoginWidget {
    private static final Logger logger = LoggerFactory.getLogger(DirectLogin.class);
    
    /**
     * The key is prefixed with the class name so it does not collide with other entries in the
     * shared state map.
     */
    private static final String STATE_LOGIN_TASK = DirectLogin.class.getName() + "_loginTask";
    
    private EditText usernameEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private Button forgotButton;
    private Button registerButton;
    private LoginWidgetListener loginListener;
    
    /**
     * The login task currently running, or null when there is none. onLoginTaskComplete and
     * cancelLogin clear it, and it is the value saved and restored through the non-configuration
     * state.
     */
    private DirectLoginTask loginTask;
    
    /**
     * Becomes true only when a completed task returned no user; a successful login leaves it
     * unchanged.
     */
    private boolean finished;
    
	public DirectLogin(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DirectLogin(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DirectLogin(final Context context) {
		super(context);
		init();
	}

	public void setLoginWidgetListener(final LoginWidgetListener loginListener) {
		this.loginListener = loginListener;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.bellazo.android.commons.widget.LoginWidget#isFinished()
	 */
	public boolean isFinished() {
		return finished;
	}

	/*
	 * (non-Javadoc)
	 * @see com.bellazo.android.commons.widget.LoginWidget#cancelLogin()
	 */
	public boolean cancelLogin() {
		// Returns false when no task is held. The field is cleared even if cancel(true) reports
		// false, so a later completion from that task fails the identity check in
		// onLoginTaskComplete and is ignored.
		boolean wasCancelled = false;

		if (loginTask != null) {
			wasCancelled = loginTask.cancel(true);
			loginTask = null;
		}
		
		return wasCancelled;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.bellazo.android.commons.widget.LoginWidget#onSaveNonConfigurationInstanceState(java.util.Map)
	 */
	public void onSaveNonConfigurationInstanceState(final Map<String, Object> map) {
		// Only a running task is stored. With none, the map is left untouched, so the next init
		// finds no entry and starts without a task.
		if (loginTask != null) {
			map.put(STATE_LOGIN_TASK, loginTask);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.bellazo.android.commons.widget.LoginWidget#getView()
	 */
	public View getView() {
		return this;
	}
    
	private void init() {
        // Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
        // which is why the findViewById calls below can reach the fields and buttons.
        LayoutInflater.from(getContext()).inflate(R.layout.login, this, true); //$NON-NLS-1$
        
        usernameEdit = (EditText)findViewById(R.id.login_username_edit);
        passwordEdit = (EditText)findViewById(R.id.login_password_edit);

        loginButton = (Button)findViewById(R.id.login_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptLogin();
            }
        });
        
        forgotButton = (Button)findViewById(R.id.login_forgot_button);
        forgotButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				firePasswordResetRequested();
			}
		});
        
        registerButton = (Button)findViewById(R.id.login_register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
        	
        	/*
        	 * (non-Javadoc)
        	 * @see android.view.View.OnClickListener#onClick(android.view.View)
        	 */
			public void onClick(final View v) {
				fireOnRegisterRequested();
			}
		});

        // Get a saved task if there is one
        final Context context = getContext();
        
        // Only a host implementing the provider can return a saved task; under any other context
        // loginTask stays null. The cast assumes the value stored under the key is a
        // DirectLoginTask.
        if (context instanceof NonConfigurationInstanceStateProvider) {
        	loginTask = (DirectLoginTask)((NonConfigurationInstanceStateProvider)context)
        			.getLastNonConfigurationInstanceState(STATE_LOGIN_TASK);
        }
        
        // Registering a fresh listener routes the restored task's completion to this instance's
        // onLoginTaskComplete.
        if (loginTask != null) {
        	// Reattach listener
        	registerLoginTaskListener();
        }
	}
	
	/**
	 * The network check comes first. With no connection the fields are never read, and the
	 * listener gets NETWORK_NOT_AVAILABLE instead of a missing-field code.
	 */
	private void attemptLogin() {
		// Make sure network is available
		if (NetworkStatus.isConnected()) {
	        String username = usernameEdit.getText().toString();
	        String password = passwordEdit.getText().toString();
	        
	        if (validateFields(username, password)) {
	        	doLogin(username, password);
	        }
		} else {
			logger.info("Aborting login, network not available");
			
			fireLoginFailed(LoginWidgetListener.NETWORK_NOT_AVAILABLE,
					getContext().getString(R.string.login_msg_network_required));
		}
	}
	
	/**
	 * Reports at most one failure. The username is checked before the password, so with both empty
	 * only MISSING_USERNAME is sent. StringUtils.isEmpty only catches null or zero length, so a
	 * field of spaces passes.
	 */
	private boolean validateFields(final String username, final String password) {
		boolean result = true;
		
		if (StringUtils.isEmpty(username)) {
			fireLoginFailed(LoginWidgetListener.MISSING_USERNAME,
					getContext().getString(R.string.login_msg_username_required));
			result = false;
		} else if (StringUtils.isEmpty(password)) {
			fireLoginFailed(LoginWidgetListener.MISSING_PASSWORD,
					getContext().getString(R.string.login_msg_password_required));
			result = false;
		}
		
		return result;
	}
	
	private void firePasswordResetRequested() {
		if (loginListener != null) {
			loginListener.passwordResetRequested();
		}
	}

	private void fireLoginFailed(final int reason, final String message) {
		if (loginListener != null) {
			loginListener.loginFailed(reason, message);
		}
	}
	
	private void fireLoginStarted() {
		if (loginListener != null) {
			loginListener.loginStarted();
		}
	}

	private void fireLoginFinished() {
		if (loginListener != null) {
			loginListener.loginFinished();
		}
	}
	
	private void fireLoginSucceeded(final User user) {
		if (loginListener != null) {
			loginListener.loginSucceeded(user);
		}
	}
	
	private void fireOnRegisterRequested() {
		if (loginListener != null) {
			loginListener.onRegisterRequested();
		}
	}
	
	/**
	 * The field is set and the listener attached before run, so the completion callback finds
	 * loginTask identical to this task. loginStarted is fired before run so it precedes any result
	 * event.
	 */
	private void doLogin(final String username, final String password) {
        loginTask = new DirectLoginTask(username, password);

        // Attach listener
        registerLoginTaskListener();

        fireLoginStarted();

        loginTask.run();
	}
	
	private void registerLoginTaskListener() {
		loginTask.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {

			@Override
            public void onPostExecute(SimpleAsyncTask task) {
	            onLoginTaskComplete((DirectLoginTask)task);
            }

		});
	}
	
	/**
	 * Completions from tasks that were cancelled or replaced are dropped. For the current task,
	 * loginFinished is always sent before loginSucceeded or loginFailed.
	 */
	private void onLoginTaskComplete(final DirectLoginTask finishedTask) {
		// Only the current task may report its result
		if ((loginTask != null) && (loginTask == finishedTask)) {
            fireLoginFinished();

            User user = loginTask.getUser();

            // A null user means failure. If the task recorded an exception, the message is
            // formatted with its simple class name and its message, for example "IOException" and
            // "timeout"; otherwise the plain failure string is used.
            if (user == null) {
            	Exception ex = loginTask.getException();
                String errorMsg;
                
                if (ex == null) {
                	errorMsg = getContext().getString(R.string.login_msg_logon_failed);
                } else {
                    errorMsg = getContext().getString(R.string.login_msg_logon_failed_exception,
                    		ex.getClass().getSimpleName(), ex.getMessage());
                }
                finished = true;
                fireLoginFailed(LoginWidgetListener.LOGIN_FAILED, errorMsg);
            } else {
                fireLoginSucceeded(user);
            }

            // Clearing the field makes a later cancelLogin return false and stops
            // onSaveNonConfigurationInstanceState from saving a finished task.
            loginTask = null;
		}
	}
}
