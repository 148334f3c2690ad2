/*
 * Contract for tracking the current user: initialize() restores any saved session, and login() and
 * logout() change it.
 */
package com.bellazo.android.commons;

import com.bellazo.api.service.model.User;

public interface LoginManager {

    void setLoginListener(LoginListener loginListener);

    void initialize();

    boolean isLoggedIn();

    String getUsername();

    long getLastLoginTime();

    User getUser();

    void login(User user);

    void logout();
}
