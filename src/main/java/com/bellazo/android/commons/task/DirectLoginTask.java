package com.bellazo.android.commons.task;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.DirectLoginStrategy;
import com.bellazo.api.service.UserInfoStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log in to photobucket, given a username and password. Success or failure is
 * determined by calls to getUser(): If logged in this will return a user with a
 * user name, otherwise it will return null and getException() will return the
 * exception that happened while trying to log in.
 */
public class DirectLoginTask extends SimpleAsyncTask {
    private static final Logger logger = LoggerFactory.getLogger(DirectLoginTask.class);

    private String username;
    private String password;
    private User user;
    private Exception exception;

    /**
     * Log in with this username and password. No sub-domain is specified.
     */
    public DirectLoginTask(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Get the logged in user after the task is complete. If the task completed
     * successfully then the user will be set, otherwise it will be null
     * and getException will give the reason why.
     * 
     * @return
     */
    public User getUser() {
        return user;
    }

    public String getUsername() {
        return username;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    protected void doInBackground() {
        // The password is kept in a field and also set on the request user.
        logger.debug("Attemtping to log in " + username);

        // create a user for the login request
        user = new User();
        // This user exists only for the login request. It is replaced by the server's user on
        // success.
        user.setUsername(username);
        user.setPassword(password);

        // create the login strategy and send the login request
        try {
            DirectLoginStrategy loginStrategy = new DirectLoginStrategy(user);

            ApiService service = Host.getInstance().getApiService();
            service.execute(loginStrategy);

            // take the user returned by the login, then make an additional
            // request to get the remaining details about the user.
            user = loginStrategy.getUser();
            UserInfoStrategy userInfoStrategy = new UserInfoStrategy(user);
            service.execute(userInfoStrategy);
            // The final user is the full user info, not the login response.
            user = userInfoStrategy.getUserInfo();

            logger.debug("Successfully logged in " + user.getUsername());
        } catch (APIException e) {
            logger.error("Log in failure: " + e.getMessage(), e);
            // user is reset to null so getUser alone tells callers that login failed.
            exception = e;
            user = null;
        }
    }
}
