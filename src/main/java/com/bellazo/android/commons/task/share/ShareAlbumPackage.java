/*
 * Carries an album path alongside the user and message from SharePackage, so the album can be
 * shared through the API mechanism.
 */
package com.bellazo.android.commons.task.share;

import com.bellazo.api.service.model.User;

public class ShareAlbumPackage extends SharePackage {
    
    private String albumPath;
    
    public ShareAlbumPackage(User user, String message, String albumPath) {
        super(user, message);
        this.albumPath = albumPath;
    }

    public String getAlbumPath() {
        return albumPath;
    }
}
