package com.bellazo.android.commons.data;

import com.bellazo.android.commons.utils.CancellationToken;
import com.bellazo.android.commons.utils.CompoundCancellationToken;
import com.bellazo.android.commons.utils.SimpleCancellationToken;

import java.lang.reflect.Array;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a single page of data in a data source, but is also used to coordinate cancellation
 * of the page's fetch.  It supports multiple calling components interested in the completion
 * of a particular page by joining their cancellation tokens into a single fetch.
 */
public class Page<V> {
     
    private static final Logger logger = 
        LoggerFactory.getLogger(Page.class);
    
    private final PagedDataSource<V> dataSource;
    
    private int pageNumber;
    
    /**
     * Null when no fetch is pending. PageCache.trim will not evict, and stops trimming at, a page
     * whose token is non-null.
     */
    private CompoundCancellationToken cancellationToken;
    
    private Object entryStartId;
    
    /**
     * Volatile so a read on another thread sees the write made in setData.
     */
    private volatile boolean hasData;
    
    private Entry<V>[] entries;
    
    /**
     * Constructs a new instance with the specified parameters.
     * 
     * @param pagedDataSource The owning data source.
     * @param pageNumber The page number in the data source.
     * @param startOffset The offset of the first item represented in the page.
     * @param size The size of the page.
     */
    public Page(
            PagedDataSource<V> pagedDataSource, int pageNumber, int startOffset, int size
        ) {
        this(pagedDataSource, pageNumber, startOffset, size, null);
    }
    
    /**
     * Constructs a new instance with the specified parameters.
     * 
     * @param pagedDataSource The owning data source.
     * @param pageNumber The page number in the data source.
     * @param startOffset The offset of the first item represented in the page.
     * @param size The size of the page.
     * @param cancellationToken An existing cancellation token used to control the 
     * cancellation of fetch request associated with this page.
     */
    public Page(
            PagedDataSource<V> pagedDataSource, int pageNumber, int startOffset, int size,
            CompoundCancellationToken cancellationToken
        ) {
        this.dataSource = pagedDataSource;
        this.pageNumber = pageNumber;
        this.cancellationToken = cancellationToken;
        // Every slot gets an Entry at position startOffset + index; offset 40 with size 20 gives
        // positions 40 to 59. A size of 0 gives an empty array.
        this.entries = createEntryArray(size, 0, size, startOffset);
    }
    
    /**
     * Creates an Entry array of specified size and fills in the Entry positions from fillStart
     * to fillEnd.  The entry at index n is given the position startOffset + n.
     * 
     * @param size The size of the array to create.
     * @param fillStart The index at which to begin filling entries. 
     * @param fillEnd The array index at which to end filling entries (exclusive).  
     * @param startOffset The offset of the first item represented in the page.
     */
    private Entry<V>[] createEntryArray(int size, int fillStart, int fillEnd, int startOffset) {
        // Generic arrays cannot be created directly, hence the reflective creation and unchecked
        // cast.
        Entry<V>[] entries = (Entry<V>[]) Array.newInstance(Entry.class, size);
        for (int i=fillStart; i < fillEnd; i++) {
            entries[i] = new Entry<V>(dataSource, this, startOffset + i);
        }
        return entries;
    }
    
    /**
     * Sets the page's data.  If the fetch returned more items than the page holds, the
     * entry array is enlarged; each entry then receives its value.
     * 
     * @param success True if the fetch completed successfully.
     * @param cancellationToken The token associated with this fetch request.
     * @param pageData The data fetched from the data source for this page.
     */
    public void setData(boolean success, CancellationToken cancellationToken, List<V> pageData) {
        // Identity comparison: only the token of the current fetch clears the pending state. A
        // late completion carrying an older token leaves a newer fetch's token in place.
        if (this.cancellationToken == cancellationToken) {
            // Clear the page's cancellation token if it is the same one provided to the 
            // fetch request
            this.cancellationToken = null;
        }
        if (success) {
            this.hasData = true;
            // entries[0] supplies the start offset for the new slots, so growing requires the page
            // to already hold at least one entry.
            if (entries.length < pageData.size()) {
                // Resize the entries array
                Entry<V>[] newEntries = createEntryArray(
                        pageData.size(), 
                        entries.length,
                        pageData.size(),
                        entries[0].getPosition()
                    );
                System.arraycopy(entries, 0, newEntries, 0, entries.length);
                entries = newEntries;
            }
            // Only the first pageData.size() entries get values; any extra slots keep waiting.
            for (int i=0; i < pageData.size(); i++) {
                entries[i].setValue(success, pageData.get(i));
            }
        }
        else {
            // On a cancelled failure the entries are left untouched so they can be fetched again.
            // The token must be non-null on this path.
            if (!cancellationToken.isCancelled()) {
                // Propagate the failed fetch to all listeners
                for (int i=0; i < entries.length; i++) {
                    entries[i].setValue(false, null);
                }
            }
        }
    }
    
    /**
     * Retrieves the <code>Entry</code> at the specified index.  The index provided
     * must be a valid integer in the range 0 <= n <= page size - 1.
     * 
     * @param relativePosition The zero-based relative position of the item to retrieve
     * within the page.
     */
    public Entry<V> get(int relativePosition) {
        // An index outside the page throws ArrayIndexOutOfBoundsException, which
        // DynamicPagedDataSource.get logs and rethrows.
        return entries[relativePosition];
    }
    
    public CancellationToken getCancellationToken() {
        return cancellationToken;
    }
    
    public Object getEntryStartId() {
        return entryStartId;
    }
    
    public void setEntryStartId(Object entryStartId) {
        this.entryStartId = entryStartId;
    }
    
    public boolean getHasData() {
        return hasData;
    }
    
    public int getPageNumber() {
        return pageNumber;
    }
    
    public int getPageSize() {
        return entries.length;
    }
    
    /**
     * Begins the asynchronous fetch operation, or adds the cancellation token to the 
     * pending fetch if one exists and has not been cancelled.  
     * 
     * @param cancellationToken The token controlling cancellation of this fetch request.
     */
    public void fetch(SimpleCancellationToken cancellationToken) {
        if (this.cancellationToken == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Starting fetch of page " + pageNumber + " (no existing fetch)");
            }
            this.cancellationToken = new CompoundCancellationToken(cancellationToken);
            dataSource.fetchPage(this);
        }
        else if (this.cancellationToken.isCancelled()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Starting fetch of page " + pageNumber + " (existing fetch canceled)");
            }
            this.cancellationToken = new CompoundCancellationToken(cancellationToken);
            dataSource.fetchPage(this);
        }
        else {
            if (logger.isDebugEnabled()) {
                logger.debug("Joining existing fetch of page " + pageNumber);
            }
            // Joins the pending fetch instead of starting another; the page is fetched only once.
            this.cancellationToken.add(cancellationToken);
        }
    }
}
