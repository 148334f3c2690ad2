/*
 * Shares either one media item or an album to a set of named sharing services through the host's
 * API service. doInBackground builds the strategy from the package type, adds every service name
 * and executes it. Only if that call completes does it check the per-service results. The outcome
 * is left in fields for the caller: isSuccess, getMessage, getFailedServices and getException. A
 * thrown APIException sets the message to its text and lists no failed services. Per-service
 * failures instead build a message with one line per failed service.
 */
package com.bellazo.android.commons.task;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.R;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.share.SharingService;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.AlbumShareStrategy;
import com.bellazo.api.service.BaseShareStrategy;
import com.bellazo.api.service.BaseShareStrategy.ShareResult;
import com.bellazo.api.service.MediaShareStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareTask extends SimpleAsyncTask {
    private static final Logger logger = LoggerFactory.getLogger(ShareTask.class);

    private User user;
    private SharePackage sharePackage;
    private Collection<SharingService> sharingServices;

    /**
     * Filled only by interpretResults, so it stays empty when the whole API call throws.
     */
    private List<SharingService> failedServices = new ArrayList<SharingService>();
    private Exception exception;
    private boolean success;
    /**
     * Holds either the APIException text or the per-service failure lines, and stays null when
     * every service succeeds.
     */
    private String message;

    public ShareTask(User user, SharePackage sharePackage, Collection<SharingService> sharingServices) {
        this.user = user;
        this.sharePackage = sharePackage;
        this.sharingServices = sharingServices;
    }

    public Collection<SharingService> getSharingServices() {
        return sharingServices;
    }

    public SharePackage getSharePackage() {
        return sharePackage;
    }

    public Exception getException() {
        return exception;
    }

    public String getMessage() {
        return message;
    }

    public List<SharingService> getFailedServices() {
        return failedServices;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected void doInBackground() {
        BaseShareStrategy share = createStrategy(sharePackage);
     
        // Only names are sent; the SharingService objects are kept to match results back and to
        // report failures.
        for (SharingService sharingService : sharingServices) {
            share.addService(sharingService.getServiceName());
        }
        
        success = executeStrategy(share);
        // Results are examined only when execution raised no APIException; otherwise success is
        // already false.
        if (success) {
            success = interpretResults(share);    
        }
    }
    
    private BaseShareStrategy createStrategy(SharePackage sharePackage) {
        BaseShareStrategy strategy;
        // Anything other than a ShareMediaPackage is treated as a ShareAlbumPackage.
        if (sharePackage instanceof ShareMediaPackage) {
            strategy = new MediaShareStrategy(user, ((ShareMediaPackage) sharePackage).getMedia(),
                        sharePackage.getMessage());
        } else {
            // An album is identified to the API only by its path, carried on a fresh Album.
            Album album = new Album();
            album.setPath(((ShareAlbumPackage) sharePackage).getAlbumPath());
            strategy = new AlbumShareStrategy(user, album, sharePackage.getMessage());
        }
        return strategy;
    }
    
    private boolean executeStrategy(BaseShareStrategy share) {
        boolean success;
        try {
            ApiService service = Host.getInstance().getApiService();
            service.execute(share);
            success = true;
        } catch (APIException e) {
            logger.error("Error sharing", e);
            exception = e;
            message = e.getMessage();
            success = false;
        }
        return success;
    }

    /**
     * A service fails when its name is missing from the results or maps to anything but success
     * ("not sent", an error or an authentication error). Success needs every service to succeed.
     * For example, 3 services with one "not sent" give false, a one-line message and one entry in
     * failedServices.
     */
    private boolean interpretResults(BaseShareStrategy share) {
        Map<String, ShareResult> results = share.getResults();
        // Created lazily, so message is left untouched when nothing failed.
        StringBuilder buffer = null;
        int successCount= 0;
        // Read in results from share call
        for (SharingService sharingService : sharingServices) {
            ShareResult result = results.get(sharingService.getServiceName());
            if (result != ShareResult.SUCCESS) {
                if (buffer == null) {
                    buffer = new StringBuilder();
                }
                // The localized prefix is followed directly by the service name, with no separator
                // added here.
                buffer.append(Host.getString(R.string.share_error_detail));
                buffer.append(sharingService.getServiceName());
                buffer.append("\n");
                failedServices.add(sharingService);
            } else {
                successCount++;
            }
        }
        
        if (buffer != null) {
            message = buffer.toString();
        }
        
        // With no services, both sides are 0, so an empty collection counts as success.
        return successCount == sharingServices.size();
    }

    /**
     * Holds the share message; the subclass decides whether a media item or an album is shared.
     */
    public static abstract class SharePackage {
        private String message;
    
        public SharePackage(String message) {
            this.message = message;
        }
    
        public String getMessage() {
            return message;
        }
    }

    /**
     * Package for sharing a single media item.
     */
    public static class ShareMediaPackage extends SharePackage {
        private Media media;
    
        public ShareMediaPackage(String message, Media media) {
            super(message);
            this.media = media;
        }
    
        public Media getMedia() {
            return media;
        }
    }

    /**
     * Package for sharing an album identified by its path.
     */
    public static class ShareAlbumPackage extends SharePackage {
        private String albumPath;
    
        public ShareAlbumPackage(String message, String albumPath) {
            super(message);
            this.albumPath = albumPath;
        }
    
        public String getAlbumPath() {
            return albumPath;
        }
    }
}
