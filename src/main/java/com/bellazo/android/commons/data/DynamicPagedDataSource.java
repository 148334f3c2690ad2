package com.bellazo.android.commons.data;

import com.bellazo.android.commons.utils.CancellationToken;
import com.bellazo.android.commons.utils.SimpleCancellationToken;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A PagedDataSource implementation that dynamically expands its size (i.e., the values of
 * count and maxPage) using an id-based paging scheme.  Page directory information is 
 * maintained so that pages can be re-fetched later on if needed.
 * 
 * The fetching itself is performed by a {@link PageFetcher} implementation, which reports
 * the id of the fetched page and the id of the next page.
 */
public class DynamicPagedDataSource<V> extends PagedDataSource<V> {
     
    private static final Logger logger = 
        LoggerFactory.getLogger(DynamicPagedDataSource.class);
    
    /**
     * Index i holds the entry for page i, so list indexes must stay equal to page numbers. Slots
     * before the initial page are null placeholders.
     */
    private List<PageDirEntry> pageDir = new ArrayList<PageDirEntry>(5);
    
    /**
     * Constructs a new instance with the specified cache size.  
     * 
     * @param pageCacheSize The number of pages to hold in the in-memory page 
     * cache.
     * @param pageSize The number of entries to include in each page.
     */
    public DynamicPagedDataSource(
            int pageCacheSize, 
            int pageSize, 
            PageFetcher<V> pageFetcher,
            Listener<V> dataSourceListener
        ) {
        super(pageCacheSize, pageSize, pageFetcher, dataSourceListener);
    }

    /** 
     * Retrieves the <code>Entry</code> object at the specified position.  The page
     * containing the position is located through the page directory and retrieved
     * from the page cache, or created if it is not cached.
     * 
     * @param position The position of the entry.
     * 
     * @returns An Entry object.
     */
    @Override
    public Entry<V> get(int position) {
        // The upper bound comes from count, which is kept equal to the sum of the directory page
        // sizes.
        if (position >= count) {
            if (logger.isErrorEnabled()) {
                logger.error("get: postion " + position + " is larger than the " + 
                        "current count (" + count + ")");
            }
            throw new ArrayIndexOutOfBoundsException(position);
        }
        int pageNumber = 0;
        int relativePosition = -1;
        int countPageEnd = 0;
        // Adds up page sizes until the running total passes the position. With sizes 20 and 21,
        // position 25 lands on page 1 at index 5.
        for (; pageNumber <= maxPage; pageNumber++) {
            PageDirEntry pageEntry = pageDir.get(pageNumber);
            int countPageStart = countPageEnd;
            countPageEnd += pageEntry.getPageSize();
            if (position < countPageEnd) {
                relativePosition = position - countPageStart;
                if (logger.isDebugEnabled()) {
                    logger.debug("get: Position " + position + 
                            " resides on page " + pageNumber + " at index " + 
                            relativePosition);
                }
                break;
            }
        }
        // Still -1 only if the directory sizes add up to less than count, i.e. count and pageDir
        // disagree.
        if (relativePosition == -1) {
            if (logger.isErrorEnabled()) {
                logger.error("Unable to calculate page number for item at " +
                        "position " + position + ". Pages scanned: " + pageNumber + 
                        ", calculated count: " + countPageEnd);
            }
            throw new ArrayIndexOutOfBoundsException(position);
        }
        Entry<V> result;
        try {
            Page<V> page = getPage(pageNumber);
            result = page.get(relativePosition);
        } catch (ArrayIndexOutOfBoundsException e) {
            if (logger.isErrorEnabled()) {
                logger.error("Attempt to retrieve item " + position + " on page " + pageNumber);
            }
            throw e;
        }
        return result;
    }
    
    /**
     * Clears the page directory and refreshes the data source.
     * 
     * @param cancellationToken The token used to signal when the fetch should be cancelled.
     */
    @Override
    public void refresh(CancellationToken cancellationToken) {
        // The directory is emptied before the superclass refresh, so the next initial fetch
        // appends from index 0 and indexes again match page numbers.
        pageDir.clear();
        super.refresh(cancellationToken);
    }
    
    /**
     * Retrieves the page with the specified page number.  If the page is cached in memory,
     * it is returned immediately, otherwise a new page is created from its page directory
     * entry and added to the cache.
     * 
     * @param pageNumber The page number.
     * 
     * @returns A Page object.
     */
    @Override
    protected Page<V> getPage(int pageNumber) {
        Page<V> page = pageCache.get(pageNumber);
        if (page == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Creating page " + pageNumber);
            }
            PageDirEntry pageDirEntry = pageDir.get(pageNumber);
            // Guards the index-equals-page-number rule; a mismatch means the directory was built
            // out of order.
            if (pageDirEntry.getPageNumber() != pageNumber) {
                throw new RuntimeException("pageDir corruption");
            }
            // The start offset is the sum of the sizes of all earlier pages. Page 0 passes -1,
            // which countItems treats as offset 0.
            page = new Page<V>(this, pageNumber, countItems(pageNumber - 1), 
                    pageDirEntry.getPageSize());
            page.setEntryStartId(pageDirEntry.getPageStartId());
            pageCache.put(new Integer(pageNumber), page);
            // The page just added is the most recently used, so trimming evicts older pages first,
            // stopping at one with a pending fetch.
            int removed = pageCache.trim();
            if (removed > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Removed " + removed + " page(s) from pageCache");
                }
            }
        }
        return page;
    }
        
    /**
     * Callback method used to report completion of a page fetch.
     * 
     * @param success True if the fetch was successfully completed.
     * @param totalCount The total count reported by the fetch.
     * @param pageStartId The unique id of the page.
     * @param nextPageStartId The id to associate with the page number containing the 
     * next set of entries.
     * @param page The page object.
     * @param pageData The page data.
     * @param cancellationToken The token that controls cancellation of this fetch.
     */
    @Override
    protected void onPageFetchComplete(
            boolean success, 
            int totalCount,
            Object pageStartId,
            Object nextPageStartId,
            Page<V> page, 
            List<V> pageData, 
            CancellationToken cancellationToken
        )
    {
        boolean cancelled = cancellationToken.isCancelled();
        boolean dataSetChanged = false;
        boolean receivedData = false;
        if (logger.isDebugEnabled()) {
            logger.debug("Fetch of page " + page.getPageNumber() + " completed: " +
                    "success=" + success + ", cancelled=" + cancelled + 
                    ", count=" + (pageData == null ? "N/A" : pageData.size()));
        }
        // A zero-size page marks the initial fetch, made before any page size was known.
        if (page.getPageSize() == 0) {
            // A cancelled initial fetch leaves initialized, count and the directory untouched, so
            // the data source is still uninitialized.
            if (cancelled) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Ignoring cancelled initial fetch");
                }
            }
            else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Creating initial page at page " + 
                            page.getPageNumber());
                }
                // Set on both success and failure; failure is reported through the error flag
                // instead.
                initialized = true;
                if (success) {
                    // Replaces the zero-size page with one sized to the returned data, so the
                    // initial fetch defines the first page's size.
                    page = new Page<V>(this, page.getPageNumber(), 
                            countItems(page.getPageNumber() - 1), pageData.size());
                    // Count starts with this page alone; a discovery entry for the next page may
                    // be added below.
                    count = pageData.size();
                    maxPage = 0;
                    receivedData = true;
                    if (logger.isDebugEnabled()) {
                        logger.debug("Creating initial page dir entry for page " + 
                                page.getPageNumber() + " with pageStartId=" + 
                                pageStartId + ", size=" + pageData.size());
                    }
                    // Create placeholder entries in pageDir for the pages preceding
                    // the initial page
                    for (int i = 0; i < page.getPageNumber(); i++) {
                        pageDir.add(null);
                    }
                    pageDir.add(new PageDirEntry(page.getPageNumber(), pageStartId, 
                            pageData.size()));
                }
                else {
                    // Create an empty page to signal state
                    error = true;
                    page = new Page<V>(this, page.getPageNumber(), 
                            countItems(page.getPageNumber() - 1), 0);
                }
                // Initialize the page cache with the newly-fetched page since the fetch
                // could have provided more than a single page worth of data
                dataSetChanged = true;
                // Replaces the cached zero-size page under the same number, so later getPage calls
                // find the sized page.
                pageCache.put(new Integer(page.getPageNumber()), page);
                // Listeners are notified before the entries receive their values.
                fireDataSetInitialized(success);
                page.setData(success, cancellationToken, pageData);
            }
        }
        else if (success) {
            // An empty result with success is treated as the page having vanished from the source.
            if (pageData.size() == 0) {
                // The fetch succeeded but returned 0 records, so null out the page's 
                // data and remove the page directory entry
                if (logger.isInfoEnabled()) {
                    logger.info("Fetch of page " + page.getPageNumber() + " completed " +
                    		"successfully, but returned 0 records");
                }
                page.setData(false, cancellationToken, null);
                // Only the last page can be dropped in place; dropping an earlier one would shift
                // the page numbers of the pages after it.
                if (page.getPageNumber() == maxPage) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Removing page dir entry for page " + 
                                page.getPageNumber());
                    }
                    pageCache.remove(new Integer(page.getPageNumber()));
                    // The int overload removes by index, and the index equals the page number.
                    count -= pageDir.remove(page.getPageNumber()).getPageSize();
                    --maxPage;
                    dataSetChanged = true;
                }
                else {
                    // The page returned 0 records but is not the last page in the 
                    // pageDir array, so a complete refresh is performed.
                    logger.warn("Removing page dir entry for page " + page.getPageNumber() + 
                            " which is not the last page!  Refreshing the entire data source");
                    // The whole directory is rebuilt, because later page numbers and offsets would
                    // no longer line up.
                    refresh(new SimpleCancellationToken());
                }
            }
            else {
                page.setData(success, cancellationToken, pageData);
                receivedData = true;
                // Only a fetch of the last page changes count. The page's stored size is replaced
                // by its real size: a single discovery slot with 20 items adds 19.
                if (page.getPageNumber() == maxPage) {
                    // exclude the entries already counted for this page
                    count += pageData.size() - pageDir.get(page.getPageNumber()).getPageSize();
                    dataSetChanged = true;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Updating page dir entry for page " + page.getPageNumber() + 
                            " to pageStartId=" + pageStartId + ", size=" + pageData.size());
                }
                PageDirEntry pageDirEntry = pageDir.get(page.getPageNumber());
                if (pageDirEntry.getPageNumber() != page.getPageNumber()) {
                    throw new RuntimeException("pageDir corruption");
                }
                // Later offsets and get() lookups follow the stored size, so it must track what
                // was actually returned.
                pageDirEntry.update(pageStartId, pageData.size());
            }
        }
        else {
            page.setData(false, cancellationToken, null);
        }
        // When the last page got data and a next id exists, one placeholder entry is appended.
        // This lets get() reach position count-1, which starts the next page's fetch.
        if (receivedData && page.getPageNumber() == maxPage && nextPageStartId != null) {
            // Create a new page directory entry so this can be referenced when the 
            // page is ultimately requested
            ++count;
            ++maxPage; // this page is expected to contain zero or more results
            if (logger.isDebugEnabled()) {
                logger.debug("Creating new page dir entry for page " + maxPage + 
                        " with pageStartId=" + nextPageStartId);                
            }
            pageDir.add(new PageDirEntry(maxPage, nextPageStartId, 1));
        }
        // Listeners are notified once, after count, maxPage and the directory are consistent.
        if (dataSetChanged) {
            fireDataSetChanged();
        }
    }
    
    /**
     * Counts the total number of entries in the page directory from the initial page
     * to the specified final page.  This value represents the item offset of the page.
     * 
     * @param toPage The page number up to which the counting occurs.
     */
    private int countItems(int toPage) {
        // Adds up directory sizes for pages 0..toPage inclusive. Sizes 20 and 20 with toPage 1
        // give 40, the offset of page 2.
        int count = 0;
        if (toPage < 0) {
            // Initial page
            count = 0;
        }
        else {
            for (int i=0; i <= toPage; i++) {
                count += pageDir.get(i).getPageSize();
            }        
        }
        return count;
    }
    
    /**
     * Helper class used to maintain state associated with a page.
     */
    private static class PageDirEntry {

        private static final Logger logger = 
            LoggerFactory.getLogger(PageDirEntry.class);
        
        private int pageNumber;
        
        /**
         * An opaque id passed through from the PageFetcher; it is only stored and logged here.
         */
        private Object pageStartId;
        
        private int pageSize;
        
        /**
         * Constructs a new instance with the specified values.
         * @param pageNumber The page number.
         * @param pageStartId The unique id of the first item in the page.  This 
         * value is also used to retrieve the contents of the page.
         * @param pageSize The initial count of items in the page.
         */
        public PageDirEntry(int pageNumber, Object pageStartId, int pageSize) {
            if (logger.isDebugEnabled()) {
                logger.debug("Creating PageDirEntry, pageNumber=" + pageNumber + 
                        ", pageStartId=" + pageStartId + ", pageSize=" + pageSize);
            }
            this.pageNumber = pageNumber;
            this.pageStartId = pageStartId;
            this.pageSize = pageSize;
        }
        
        /**
         * Retrieves the page number.
         */
        public int getPageNumber() {
            return pageNumber;
        }
        
        /**
         * Retrieves the page start id (the unique id of the first item in the page,
         * used to retrieve the contents of the page).
         */
        public Object getPageStartId() {
            return pageStartId;
        }
        
        /**
         * Retrieves the page size.
         */
        public int getPageSize() {
            return pageSize;
        }
        
        /**
         * Updates the page start id and page size.
         * @param pageStartId The unique id of the first item in the page.  This 
         * value is also used to retrieve the contents of the page.
         * @param pageSize The current count of items in the page.
         */
        public void update(Object pageStartId, int pageSize) {
            if (logger.isDebugEnabled()) {
                logger.debug("Updating PageDirEntry, pageNumber=" + pageNumber + 
                        ", pageStartId " + this.pageStartId +
                        " => " + pageStartId + ", pageSize " + this.pageSize + 
                        " => " + pageSize);
            }
            // The new size is what get() and countItems use from now on.
            this.pageStartId = pageStartId;
            this.pageSize = pageSize;
        }
    }    
}
