package com.bellazo.android.commons.data;

import com.bellazo.android.commons.utils.CancellationToken;

import java.util.List;

/**
 * Interface used to receive a single page's data from a <code>PageFetcher</code>.
 *
 */
public interface PageFetcherListener<V> {

    /**
     * A null nextPageStartId means there is no further page to discover.
     */
    void onPageFetchComplete(
            boolean success, 
            int totalCount,
            Object pageStartId,
            Object nextPageStartId,
            Page<V> page, 
            List<V> pageData, 
            CancellationToken cancellationToken
        );
}
