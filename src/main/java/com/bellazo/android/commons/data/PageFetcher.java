package com.bellazo.android.commons.data;

import com.bellazo.android.commons.utils.CancellationToken;

/**
 * Interface used by a {@link PagedDataSource} to fetch pages.  Implementations provide a glue
 * layer between the low-level <code>PagedDataSource</code> code and the dedicated code
 * that fetches data.  
 *
 */
public interface PageFetcher<V> {
    
    /**
     * Triggers fetching of a single data source page.
     * 
     * @param page The pending page.
     * @param offset The page offset.
     * @param pageDataReceiver The listener to notify with the results of the page fetch.
     * @param cancellationToken The token used to cancel the request.
     */
    void fetch(
            Page<V> page,
            int offset,
            PageFetcherListener<V> pageDataReceiver, 
            CancellationToken cancellationToken
        );
}
