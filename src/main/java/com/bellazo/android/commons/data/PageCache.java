package com.bellazo.android.commons.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Specialized in-memory cache implemented as an access-ordered <code>LinkedHashMap</code>
 * whose least recently used entries can be removed with {@link #trim()} when the requested
 * maximum size is exceeded.  
 *
 * @param <V> The data type of the cache values.
 */
public class PageCache<V> extends LinkedHashMap<Integer, Page<V>> {
    
    private static final long serialVersionUID = 4385339519271918517L;

    private int maxSize;
    
    /**
     * @param maxSize The cache size.
     */
    public PageCache(int maxSize) {
        // Access order true: get and put move an entry to the end, so iteration starts at the
        // least recently used page.
        super(10, 0.75f, true);
        this.maxSize = maxSize;
    }
    
    /**
     * Removes the least recently used entries until the cache shrinks to the maximum size.
     * Removal stops early when the least recently used page still has a cancellation 
     * token, i.e. its fetch is pending.
     * 
     * @returns The number of entries removed from the cache by this call.
     */
    public int trim() {
        boolean run = true;
        int removed = 0;
        while (run && size() > maxSize) {
            Integer expiredPage = null;
            Iterator<Map.Entry<Integer, Page<V>>> iterator = entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry<Integer, Page<V>> entry = iterator.next(); 
                // Only the eldest page is examined. If its fetch is pending, trimming stops even
                // when newer pages could go, so the cache can stay above maxSize.
                if (entry.getValue().getCancellationToken() == null) {
                    expiredPage = entry.getKey();
                }
                else {
                    run = false;
                }
            }
            if (expiredPage != null) {
                remove(expiredPage);
                ++removed;
            }
        }
        return removed;
    }
}
