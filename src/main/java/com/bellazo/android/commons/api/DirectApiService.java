/*
 * Sends each strategy straight to a PhotobucketService built from the API key and secret,
 * refreshing its timeouts and API host from Host before every request. Out-of-memory errors become
 * APIOutOfMemoryException. An authentication failure triggers a logout on the main thread before
 * the exception is rethrown. The remaining methods delegate key and transport settings to the
 * wrapped service.
 */
package com.bellazo.android.commons.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.LoginManager;
import com.bellazo.api.service.PhotobucketService;
import com.bellazo.api.service.Strategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.AuthenticationException;
import com.bellazo.api.service.transport.TransportType;

/**
 * Simple API service that passes all requests straight to the wrapped API
 * service.
 * 
 */
public class DirectApiService implements ApiService {

    private final static String TAG = "DirectApiService";
    private PhotobucketService mService = null;

    /**
     * Constructor
     * 
     * @param apiKey
     * @param apiSecret
     */
    public DirectApiService(String apiKey, String apiSecret) {
        super();
        mService = new PhotobucketService(apiKey, apiSecret);
    }

    @Override
    public Strategy execute(Strategy strategy) throws APIException {
        Strategy s;
        try {
            // Read on each call, so settings changed in Host apply to the next request.
            mService.setConnectionTimeout(Host.getInstance().getConnectionTimeout());
            mService.setSoTimeout(Host.getInstance().getSoTimeout());
            mService.setSubdomain(Host.getInstance().getApiHost());
            if (Host.debug()) {
                Log.d(TAG, String.format("Socket timeout: %d", mService.getSoTimeout()));
                Log.d(TAG, String.format("Connection timeout: %d", mService.getConnectionTimeout()));

            }
            s = mService.execute(strategy);
            return s;
        } catch (OutOfMemoryError e) {
            // Turns the Error into an exception that callers of execute can catch alongside API
            // failures.
            throw new APIOutOfMemoryException("Insufficient memory to complete API request", e);
        } catch (AuthenticationException ae) {
            Log.i(TAG, "AuthenticationException, response: " + strategy.getApiResponse().getResponseString());
            
            // The logout is started or queued before the exception reaches the caller.
            logout();
            throw ae;
        }
    }

    private void logout() {
        // Don't wait for a response, just fire logout on UI thread
        if  (!(Looper.getMainLooper().getThread() == Thread.currentThread())) {
        	Handler logoutHandler = new Handler(Looper.getMainLooper()); 
        	logoutHandler.post(new Runnable() {
				@Override
				public void run() {
					logout();
				}
			});        	
        } else {        
	        LoginManager manager = Host.getInstance().getLoginManager();
	        // Skips the call when no LoginManager is set or nobody is logged in.
	        if (manager != null && manager.isLoggedIn()) {
	            manager.logout();
	        }
        }
    }

    @Override
    public TransportType getType() {
        return mService.getType();
    }

    @Override
    public String getApiKey() {
        return mService.getApiKey();
    }

    @Override
    public void setApiKey(String apiKey) {
        mService.setApiKey(apiKey);
    }

    @Override
    public void setApiPrivateKey(String apiPrivateKey) {
        mService.setApiPrivateKey(apiPrivateKey);
    }

    @Override
    public void setType(TransportType type) {
        mService.setType(type);
    }

}
