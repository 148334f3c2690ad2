/*
 * Runs a single API share request that covers every API-mechanism service at once, then turns its
 * per-service results into the messages, exceptions and failed-service set inherited from
 * ShareCallable. The static factories filter the given services down to the API mechanism and
 * build an album or media strategy that names each of them. They then wrap the strategy and those
 * services in one callable. call() executes the strategy through the Host's ApiService and reads
 * the results, which are keyed by service name. If an APIException is thrown instead, every
 * service is marked failed with that exception.
 */
package com.bellazo.android.commons.task.share;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.R;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.share.SharingMechanism;
import com.bellazo.android.commons.share.SharingService;
import com.bellazo.android.commons.share.SharingServiceProvider;
import com.bellazo.api.service.AlbumShareStrategy;
import com.bellazo.api.service.BaseShareStrategy;
import com.bellazo.api.service.BaseShareStrategy.ShareResult;
import com.bellazo.api.service.MediaShareStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Album;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareApiCallable extends ShareCallable {

    private static final Logger logger = LoggerFactory.getLogger(ShareApiCallable.class);

    /**
     * Strategy built by the factories; it is executed in call() and then holds the per-service
     * results that interpretResults reads.
     */
    private BaseShareStrategy share;

    /**
     * Callable for using the Photobucket API to share to external sites
     */
    public ShareApiCallable(SharePackage sharePackage, BaseShareStrategy share,
            Set<SharingService> sharingServices) {
        super(sharePackage);
        // Assigned directly because the base constructor only stores the package; both
        // interpretResults and the APIException handler iterate this set.
        super.sharingServices = sharingServices;
        this.share = share;
    }

    @Override
    public Boolean call() throws Exception {
        boolean success = false;
        try {
            ApiService service = Host.getInstance().getApiService();
            // If execute throws APIException, interpretResults is skipped and success stays false.
            service.execute(share);
            success = interpretResults();
        } catch (APIException e) {
            logger.error("Error sharing", e);
            for (SharingService sharingService : sharingServices) {
                exceptions.put(sharingService, e);
                messages.put(sharingService, e.getMessage());
                failedServices.add(sharingService);
            }
        }
        return success;
    }

    /**
     * Returns true only when every service got SUCCESS. For example, three services with SUCCESS,
     * AUTH_ERROR and SUCCESS give successCount 2 against size 3, so the result is false. A service
     * whose name has no entry in the results map adds no message and no failed entry, but it still
     * keeps the count short.
     */
    private boolean interpretResults() {
        int successCount = 0;
        Map<String, ShareResult> results = share.getResults();
        for (SharingService sharingService : sharingServices) {
            ShareResult result = results.get(sharingService.getServiceName());
            if (result == ShareResult.SUCCESS) {
                successCount++;
            } else if (result == ShareResult.NOT_SENT || result == ShareResult.GENERAL_ERROR || result == ShareResult.AUTH_ERROR) {
                String detail = Host.getString(R.string.share_error_detail);
                String serviceName = sharingService.getServiceName(); 
                // The message is the looked-up detail text, a space, the service name and a
                // trailing newline.
                messages.put(sharingService, detail + " " + serviceName + "\n");
                failedServices.add(sharingService);
                
                // After being recorded as failed, AUTH_ERROR services are also disconnected
                // through SharingServiceProvider for the Host's current context and user.
                if (result == ShareResult.AUTH_ERROR) {
                    // re-auth needed; disconnect the service
                    SharingServiceProvider ssp = SharingServiceProvider.getInstance(Host.getInstance().getAppContext(), Host.getInstance().getUser());
                    ssp.disconnect(sharingService);
                }
            }
        }
        return successCount == sharingServices.size();
    }
    
    public static Set<ShareCallable> getAlbumShareCallables(ShareAlbumPackage shareAlbumPackage, Collection<SharingService> sharingServices) {
        Set<ShareCallable> callables = new HashSet<ShareCallable>();
        Set<SharingService> services = getServicesForMechanism(sharingServices, SharingMechanism.API);
        BaseShareStrategy strategy = createAlbumShareApiStrategy(shareAlbumPackage, services);
        // An empty API subset yields an empty set, so a package with no API services adds no
        // callable.
        if (!services.isEmpty()) {
            callables.add(new ShareApiCallable(shareAlbumPackage, strategy, services));
        }
        return callables;
    }
    

    public static Set<ShareCallable> getMediaShareCallables(ShareMediaPackage smp, Collection<SharingService> sharingServices) {
        Set<ShareCallable> callables = new HashSet<ShareCallable>();

        Set<SharingService> services = getServicesForMechanism(sharingServices, SharingMechanism.API);
        BaseShareStrategy strategy = createMediaShareApiStrategy(smp, services);
        if (!services.isEmpty()) {
            callables.add(new ShareApiCallable(smp, strategy, services));
        }

        return callables;
    }
    
    /**
     * The album is identified only by the path set on a fresh Album.
     */
    private static BaseShareStrategy createAlbumShareApiStrategy(ShareAlbumPackage sap, Set<SharingService> services) {
        Album album = new Album();
        album.setPath(sap.getAlbumPath());
        AlbumShareStrategy strategy = new AlbumShareStrategy(sap.getUser(), album, sap.getMessage());
        for (SharingService sharingService : services) {
            strategy.addService(sharingService.getServiceName());
        }
        return strategy;
    }


    private static BaseShareStrategy createMediaShareApiStrategy(ShareMediaPackage smp, Set<SharingService> services) {
        MediaShareStrategy strategy = new MediaShareStrategy(smp.getUser(), smp.getMedia(), smp.getMessage());
        strategy.setActions(smp.getActions());
        strategy.setLinkName(smp.getLinkName());
        for (SharingService sharingService : services) {
            strategy.addService(sharingService.getServiceName());
        }
        return strategy;
    }

}
