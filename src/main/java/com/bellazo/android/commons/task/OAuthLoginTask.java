/*
 * Exchanges an OAuth request token and secret for a logged-in user on a background thread.
 * doInBackground tags the request with the device id from Host, runs it through the shared API
 * service and keeps the returned user. An APIException is logged and stored instead, leaving user
 * null and success false.
 */
package com.bellazo.android.commons.task;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.UserAccessTokenStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthLoginTask extends SimpleAsyncTask {

    private static final Logger logger = LoggerFactory.getLogger(OAuthLoginTask.class);
    
    private Exception exception;
    private boolean success;
    /**
     * Null until a successful run.
     */
    private User user;
    private String requestToken;
	private String requestSecret;

    public OAuthLoginTask(String requestToken, String requestSecret) {
        this.requestToken = requestToken;
        this.requestSecret = requestSecret;
    }
    
	@Override
    protected void doInBackground() {
		try {
		    UserAccessTokenStrategy strategy = new UserAccessTokenStrategy(requestToken, requestSecret);
		    // Set before execute, so the device id is part of the strategy as it is run.
		    strategy.setUniqueDeviceId(Host.getInstance().getDeviceId());
		    Host.getInstance().getApiService().execute(strategy);

		    user = strategy.getUser();
            success = true;
        } catch (APIException e) {
            logger.error("Request failure: " + e.getMessage(), e);
            success = false;
            exception = e;
        }
    }
    
    
    public boolean isSuccess() {
        return success;
    }
    
    public Exception getException() {
        return exception;
    }
    
    public User getUser() {
        return user;
    }
}
