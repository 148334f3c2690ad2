/*
 * Runs sharing as a background task. doInBackground asks the factory for callables over all
 * packages and services and calls each in turn on the background thread. It merges their messages,
 * exceptions and failed services into this task's own collections. The getters report those
 * collections, which stay empty, with success false, until doInBackground has run.
 */
package com.bellazo.android.commons.task.share;

import com.bellazo.android.commons.share.SharingService;
import com.bellazo.android.commons.utils.SimpleAsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles invoking sharing of media to IBeatYou and/or various
 * social sites via the Photobucket API
 */
public class ShareTask extends SimpleAsyncTask {

    private static final Logger logger = LoggerFactory.getLogger(ShareTask.class);

    /**
     * Set only at the end of doInBackground.
     */
    private boolean success;
    private Map<SharingService, String> messages = new HashMap<SharingService, String>();
    private Map<SharingService, Exception> exceptions = new HashMap<SharingService, Exception>();
    /**
     * Kept as a list, so a service that fails for several packages appears once per failure.
     */
    private List<SharingService> failedServices = new ArrayList<SharingService>();

    private Collection<SharePackage> sharePackages;
    private Collection<SharingService> sharingServices;

    /**
     * Wraps the single package in a one-element set, so the factory sees the same collection type
     * as with the other constructor.
     */
    public ShareTask(SharePackage sharePackage, Collection<SharingService> sharingServices) {
        sharePackages = new HashSet<SharePackage>(1);
        sharePackages.add(sharePackage);
        this.sharingServices = sharingServices;
    }
    
    public ShareTask(Collection<SharePackage> sharePackages, Collection<SharingService> sharingServices) {
        this.sharePackages = sharePackages;
        this.sharingServices = sharingServices;
    }

    public Collection<SharingService> getSharingServices() {
        return sharingServices;
    }

    public Collection<SharePackage> getSharePackages() {
        return sharePackages;
    }

    public Exception getException(SharingService sharingService) {
        return exceptions.get(sharingService);
    }

    public String getMessage(SharingService sharingService) {
        return messages.get(sharingService);
    }

    public List<SharingService> getFailedServices() {
        return failedServices;
    }

    public boolean hadSomeSuccesses() {
        return success;
    }

    @Override
    protected void doInBackground() {

        Set<ShareCallable> callables = ShareCallableFactory.INSTANCE.getShareCallables(sharePackages, sharingServices);
        int count = callables.size();
        int successCount = 0;
        for (ShareCallable callable : callables) {
            try {
                debugCallable(callable);
                // call() runs synchronously here, so callables execute one after another, and one
                // that throws does not stop the rest.
                if (callable.call()) {
                    successCount++;
                } else {
                    // Exceptions and failed services are copied only when call() returns false; a
                    // callable that returns true contributes just its messages.
                    exceptions.putAll(callable.getExceptions());
                    failedServices.addAll(callable.getFailedServices());
                }
                // messages are kept whether or not the call succeeded
                messages.putAll(callable.getMessages());
            } catch (Exception e) {
                // Any exception the callable did not catch itself is recorded against every
                // service of that callable; messages the callable gathered before throwing are not
                // merged.
                Set<SharingService> sharingServices = callable.getSharingServices();
                for (SharingService sharingService : sharingServices) {
                    exceptions.put(sharingService, e);
                    messages.put(sharingService, e.getMessage());
                    failedServices.add(sharingService);
                }
            }            
        }
        // True when at least one callable succeeded. With no callables, count == 0 also yields
        // true, and hadSomeSuccesses() returns this flag.
        success = successCount > 0 || count == 0;
    }

    /**
     * Builds the service-name list only when debug logging is on, which avoids the string work
     * otherwise.
     */
    private void debugCallable(ShareCallable callable) {
        if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Invoking ShareCallable for services:");
            Set<SharingService> services = callable.getSharingServices();
            for (SharingService service : services) {
                sb.append(service.getServiceName());
                sb.append(" ");
            }
            logger.debug(sb.toString());
        }
    }
}
