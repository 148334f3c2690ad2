/*
 * Callback pair that LoginManager implementations notify after login or logout.
 */
package com.bellazo.android.commons;

import com.bellazo.api.service.model.User;

public interface LoginListener {
    void onLoggedIn(User user);
    void onLoggedOut(User user);
}
