/*
 * Common user, message, action list and link name for share packages; the constructors chain so
 * that each longer one sets one more field on top of the shorter one.
 */
package com.bellazo.android.commons.task.share;

import com.bellazo.api.service.model.ShareAction;
import com.bellazo.api.service.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Root class of all concrete Share*Package classes
 *
 */
public abstract class SharePackage {

    private User user;
    private String message;
    /**
     * Null until a constructor supplies it or addAction creates it, so getActions can return null.
     */
    private List<ShareAction> actions;
    private String linkName;

    /**
     * Base constructor with only required fields
     */
    public SharePackage(User user, String message) {
        super();
        this.user = user;
        this.message = message;
    }

    public SharePackage(User user, String message, List<ShareAction> actions) {
        this(user, message);
        this.actions = actions;
    }

    public SharePackage(User user, String message, List<ShareAction> actions, String linkName) {
        this(user, message, actions);
        this.linkName = linkName;
    }

    public User getUser() {
        return user;
    }

    public List<ShareAction> getActions() {
        return actions;
    }

    public String getMessage() {
        return message;
    }

    public String getLinkName() {
        return linkName;
    }
    
    /**
     * Creates the list lazily with capacity 1 on first use. Otherwise it appends to the list
     * passed into the constructor, so that caller's list is modified.
     */
    public void addAction(String name, String url) {
        if (actions == null) {
            actions = new ArrayList<ShareAction>(1);
        }
        actions.add(new ShareAction(name, url));
    }
}
