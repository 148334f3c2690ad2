/*
 * Requests a login request token on a background thread through the shared API service. On success
 * it keeps the token, its secret and the next step for the caller to read. Every getter returns
 * null (or false) until doInBackground has run, and after a failure the caught exception is kept
 * instead.
 */
package com.bellazo.android.commons.task;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.LoginRequestTokenStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetLoginRequestTokenTask extends SimpleAsyncTask {
    private static final Logger logger = LoggerFactory.getLogger(GetLoginRequestTokenTask.class);
    
    private Exception exception;
    private String secret;
    private String nextStep;
    private String token;
    private boolean success;
    
    @Override
    protected void doInBackground() {
        // Any Exception is caught here, not only API errors, so a runtime failure also ends with
        // success false and exception set.
        try {
            LoginRequestTokenStrategy strategy = new LoginRequestTokenStrategy();
            Host.getInstance().getApiService().execute(strategy);
            
            token = strategy.getToken();
            secret = strategy.getSecret();
            nextStep = strategy.getNextStep();
            success = true;
        } catch (Exception e) {
            logger.error("Request failure: " + e.getMessage(), e);
            success = false;
            exception = e;
        }
    }
    
    public Exception getException() {
        return exception;
    }
    
    public String getToken() {
        return token;
    }
    
    public String getSecret() {
        return secret;
    }
    
    public String getNextStep() {
        return nextStep;
    }

    public boolean isSuccess() {
        return success;
    }
}
