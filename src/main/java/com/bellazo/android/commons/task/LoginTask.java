/*
 * Runs a login in the background. It builds a User from the given credentials, runs a direct-login
 * request through the host's API service, then runs a user-info request with the user that login
 * returned. Callers read getUser and getException afterwards. On success, user holds the populated
 * user and exception stays null. On an APIException, user is null and exception holds the cause.
 */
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

public class LoginTask extends SimpleAsyncTask {
    private static final Logger logger = LoggerFactory.getLogger(LoginTask.class);

    private String username;
    private String password;
    private User user;
    private Exception exception;

    public LoginTask(String username, String password) {
        this.username = username;
        this.password = password;
    }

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
        logger.debug("Attemtping to log in " + username);
        // The password travels on this user object into the login request.
        user = new User();
        user.setUsername(username);
        user.setPassword(password);

        try {
            // do direct log in
            DirectLoginStrategy loginStrategy = new DirectLoginStrategy(user);
            ApiService service = Host.getInstance().getApiService();
            service.execute(loginStrategy);
            // The user returned by login, not the bare credentials, is what the info request is
            // built from.
            user = loginStrategy.getUser();

            // re-populate the user with the full user info
            UserInfoStrategy userInfoStrategy = new UserInfoStrategy(user);
            service.execute(userInfoStrategy);
            // Replaced by the fully populated user from getUserInfo(), which getUser returns after success.
            user = userInfoStrategy.getUserInfo();

            logger.debug("Successfully logged in " + user.getUsername());
        } catch (APIException e) {
            logger.error("Log in failure: " + e.getMessage(), e);
            exception = e;
            // Cleared so a failed attempt leaves getUser returning null rather than a partial
            // user.
            user = null;
        }
    }
}
