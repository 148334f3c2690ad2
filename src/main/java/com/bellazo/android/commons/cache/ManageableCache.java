/*
 * Contract for caches that can release memory and disk on demand and expose a lock.
 */
package com.bellazo.android.commons.cache;

import java.util.concurrent.locks.Lock;

public interface ManageableCache {
    void freeMemoryResources();

    void freeDiskResources();

    Lock getLock();
}
