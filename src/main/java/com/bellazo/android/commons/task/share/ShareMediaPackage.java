/*
 * Carries the media to share and an optional link name that the media strategy passes on. Each
 * constructor leaves actions null, so the strategy receives actions only if addAction is called.
 */
package com.bellazo.android.commons.task.share;

import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.net.URL;

public class ShareMediaPackage extends SharePackage {
    
    private Media media;
    /**
     * Null unless the five-argument constructor is used.
     */
    private URL ibyApiUrl;

    public ShareMediaPackage(User user, String message, Media media) {
        super(user, message);
        this.media = media;
    }

    public ShareMediaPackage(User user, String message, Media media, String linkName) {
        super(user, message,null, linkName);
        this.media = media;
    }

    public ShareMediaPackage(User user, String message, Media media, String linkName, URL ibyApiUrl) {
        super(user, message, null, linkName);
        this.media = media;
        this.ibyApiUrl = ibyApiUrl;
    }
    
    public Media getMedia() {
        return media;
    }

    public URL getIbyApiUrl() {
        return ibyApiUrl;
    }
}
