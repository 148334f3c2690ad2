/*
 * Holds a competition id, title and media for the Iby share; the message passed up is null, and
 * the request built from this package sends no message.
 */
package com.bellazo.android.commons.task.share;

import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

public class ShareIbyPackage extends SharePackage {
    
    private String compId;
    private String title;
    private Media media;
    
    public ShareIbyPackage(User user, String compId, String title, Media media) {
        super(user, null);
        this.compId = compId;
        this.title = title;
        this.media = media;
    }

    public String getCompId() {
        return compId;
    }

    public String getTitle() {
        return title;
    }

    public Media getMedia() {
        return media;
    }
}
