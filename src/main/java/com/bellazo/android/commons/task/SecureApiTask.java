/*
 * Base for API tasks that act for a user; it holds that user where a subclass's createStrategy can
 * read it.
 */
package com.bellazo.android.commons.task;

import com.bellazo.api.service.Strategy;
import com.bellazo.api.service.model.User;

public abstract class SecureApiTask<T extends Strategy> extends ApiTask<T> {

    protected User user;
    
    public SecureApiTask(User user) {
        this.user = user;
    }
    
    public User getUser() {
        return user;
    }
    
}
