package com.bellazo.android.commons.data;

import com.bellazo.android.commons.utils.SimpleCancellationToken;

/**
 * Used to represent a single record in a data source, but is also used to manage
 * asynchronously fetching the record and communicating availability to interested parties.
 * It keeps a cancellation token and coordinates cancellation with the associated page.
 */
public class Entry<V> { 
    
    private final PagedDataSource<V> dataSource;
    
    private SimpleCancellationToken cancellationToken;
    
    private Object context;
    
    private Page<V> page;
    
    private int position;
    
    private V value;
    
    private boolean failed;
    
    /**
     * @param dataSource The data source.
     * @param page The page associated with the item.
     * @param position The item's position in the data source.
     */
    public Entry(PagedDataSource<V> dataSource, Page<V> page, int position) {
        this.dataSource = dataSource;
        this.page = page;
        this.position = position;
    }
    
    /**
     * @param dataSource The data source.
     * @param position The item's position in the data source.
     * @param value The entry data.
     */
    public Entry(PagedDataSource<V> dataSource, int position, V value) {
        this(dataSource, null, position);
        this.value = value;
    }
    
    /**
     * Sets the entry's data once the page fetch completes and, unless the pending fetch
     * was cancelled, reports the completion to the data source.
     * 
     * @param success Whether the data fetch was successful.
     * @param value The entry data.
     */
    public void setValue(boolean success, V value) {
        // Released after completion; getValue only reaches the page while there is no value and no
        // failure.
        page = null; // no longer required
        if (success) {
            this.value = value;
        }
        else {
            failed = true;
        }
        // Only a caller that registered through getValue(Object, token) is notified. A cancelled
        // token is dropped silently, so the next request starts fresh.
        if (cancellationToken != null) {
            if (cancellationToken.isCancelled()) {
                cancellationToken = null;
            }
            else {
                dataSource.fireEntryFetchComplete(success, context, this);
            }
        }
    }
    
    public int getPosition() {
        return position;
    }
    
    /**
     * Retrieves the entry's data, or <code>null</code> if the data has not yet been 
     * loaded or if the fetch failed.  Use the <code>getValue(Object, 
     * SimpleCancellationToken)</code> method providing additional contextual data if you 
     * need the ability to detect loading and failure states. 
     */
    public V getValue() {
        return value;
    }
    
    /**
     * Attempts to retrieve the entry's data.  If a fetch is required, the supplied 
     * parameters are saved in the entry and used to identify the calling code when the 
     * asynchronous fetch completes.  
     * 
     * An entry can have at most a single outstanding fetch.  If a fetch was initiated 
     * previously, its cancellation token is cancelled and the new values provided as 
     * parameters are used as the entry's context.
     * 
     * @param context A contextual object to associate with the data fetch; this value is 
     * passed to the data source once the data arrives. 
     * @param cancellationToken The cancellation token associated with the fetch.
     */
    public EntryGetResult<V> getValue(Object context, SimpleCancellationToken cancellationToken) {
        EntryGetResult<V> result;
        // A null value means not yet loaded while the page is attached. Once failed is set, or the
        // fetch gave no value, this entry reports FAILED and never fetches again.
        if (value == null) {
            if (failed || page == null) {
                result = new EntryGetResult<V>(EntryGetResult.Status.FAILED, null);
            }
            else {
                SimpleCancellationToken oldCancellationToken = this.cancellationToken;
                // The new token and context replace the old ones before the fetch, so a completion
                // reports to the latest caller.
                this.cancellationToken = cancellationToken;
                this.context = context;
                page.fetch(cancellationToken);
                // The old token is cancelled only after the new one has been handed to the page.
                if (oldCancellationToken != null) {
                    oldCancellationToken.cancel();
                }
                result = new EntryGetResult<V>(EntryGetResult.Status.LOADING, null);
            }
        }
        else {
            result = new EntryGetResult<V>(EntryGetResult.Status.LOADED, value);
        }
        return result;
    }
}
