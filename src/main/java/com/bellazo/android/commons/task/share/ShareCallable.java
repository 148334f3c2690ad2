/*
 * Base for share jobs that each cover a group of sharing services and return a Boolean from
 * call(). Subclasses fill the shared per-service maps and the failed set during call(). Callers
 * read them afterwards through the getters, which return the live collections.
 * getServicesForMechanism is the filter the subclass factories use to pick their services.
 */
package com.bellazo.android.commons.task.share;

import com.bellazo.android.commons.share.SharingMechanism;
import com.bellazo.android.commons.share.SharingService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public abstract class ShareCallable implements Callable<Boolean> {

    /**
     * Not set by the constructor: each subclass constructor assigns it, and the getters and
     * subclass loops rely on it being non-null after that.
     */
    protected Set<SharingService> sharingServices;
    protected Map<SharingService, Exception> exceptions = new HashMap<SharingService, Exception>();
    protected Map<SharingService, String> messages = new HashMap<SharingService, String>();
    protected Set<SharingService> failedServices = new HashSet<SharingService>();
    protected SharePackage sharePackage;
    
    public ShareCallable(SharePackage sharePackage) {
        this.sharePackage = sharePackage;
    }

    public SharePackage getSharePackage() {
        return sharePackage;
    }
    
    public Map<SharingService, Exception> getExceptions() {
        return exceptions;
    }

    public Map<SharingService, String> getMessages() {
        return messages;
    }

    public Set<SharingService> getFailedServices() {
        return failedServices;
    }

    public Set<SharingService> getSharingServices() {
        return sharingServices;
    }
    
    /**
     * Returns a new set that is empty when nothing matches, so callers can test isEmpty before
     * building a callable.
     */
    protected static Set<SharingService> getServicesForMechanism(Collection<SharingService> sharingServices, SharingMechanism sharingMechanism) {
        Set<SharingService> subset = new HashSet<SharingService>();
        for (SharingService sharingService : sharingServices) {
            if (sharingService.getSharingMechanism() == sharingMechanism) {
                subset.add(sharingService);
            }
        }
        return subset;
    }
}
