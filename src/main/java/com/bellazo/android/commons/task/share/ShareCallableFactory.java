/*
 * Enum singleton that turns share packages and a pool of sharing services into the callables
 * ShareTask runs. For each package it asks the matching subclass factories for callables over the
 * services of their mechanism, then unions everything into one set. A package type that matches
 * none of the checks contributes nothing.
 */
package com.bellazo.android.commons.task.share;

import com.bellazo.android.commons.share.SharingService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public enum ShareCallableFactory {
    
    INSTANCE;

    public Set<ShareCallable> getShareCallables(Collection<SharePackage> sharePackages, Collection<SharingService> sharingServices) {
        Set<ShareCallable> callables = new HashSet<ShareCallable>();
        for (SharePackage sharePackage : sharePackages) {
            addCallables(sharePackage, sharingServices, callables);
        }
        return callables;
    }
    
    private void addCallables(SharePackage sharePackage, Collection<SharingService> sharingServices, Set<ShareCallable> callables) {
        if (sharePackage instanceof ShareIbyPackage) {
            callables.addAll(ShareIbyCallable.getIbyShareCallables((ShareIbyPackage) sharePackage, sharingServices));
        }
        
        // Media packages go to the media strategy and album packages to the album strategy; each
        // path produces at most one API callable per package.
        if (sharePackage instanceof ShareMediaPackage || sharePackage instanceof ShareAlbumPackage) {
            if (sharePackage instanceof ShareMediaPackage) {
                callables.addAll(ShareApiCallable.getMediaShareCallables((ShareMediaPackage) sharePackage, sharingServices));
            } else {
                callables.addAll(ShareApiCallable.getAlbumShareCallables((ShareAlbumPackage) sharePackage, sharingServices));
            }
        }
    }
}
