package com.bellazo.android.commons.data;

import com.bellazo.android.commons.utils.CancellationToken;
import com.bellazo.android.commons.utils.CompoundCancellationToken;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Presents as a List whose data is loaded on demand. I.e., pages are retrieved
 * as they are needed.
 * 
 * 
 * @param <V> The expected content type to be returned from the page fetcher
 */
public class PagedDataSource<V> {

    /**
     * Logger for page requests, page creation, cache trimming and fetch results.
     */
    private static final Logger logger = LoggerFactory
        .getLogger(PagedDataSource.class);

    protected PageCache<V> pageCache;
    private PageFetcher<V> fetcher;
    protected int count;
    protected int maxPage;
    protected int pageSize;
    protected boolean error;
    protected boolean initialized;
    private PagedDataSource.Listener<V> dataSourceListener;

    public PagedDataSource(int pageCacheSize, int pageSize,
        PageFetcher<V> fetcher, PagedDataSource.Listener<V> dataSourceListener){

        this.pageSize = pageSize;
        this.fetcher = fetcher;
        this.dataSourceListener = dataSourceListener;
        pageCache = new PageCache<V>(pageCacheSize);
    }

    /**
     * Resets all state without fetching; isInitialized() stays false until an init() or refresh()
     * fetch completes.
     */
    public void clear(){
        pageCache.clear();
        count = 0;
        maxPage = 0;
        error = false;
        initialized = false;

        fireDataSetChanged();
    }

    public void init(CancellationToken cancellationToken){

        // clear the pageCache before loading the first page
        pageCache.clear();

        // The initial request is a page of size 0. onPageFetchComplete() relies on a page size of
        // 0 to mark the initial request. Unlike refresh(), count and flags are left as they are
        // and no change event fires.
        fetchPage(new Page<V>(this, 0, 0, 0, new CompoundCancellationToken(
            cancellationToken)));
    }

    public void fetchPage(Page<V> p){

        if (logger.isDebugEnabled()) {
            logger.debug("Requesting data for page " + p.getPageNumber());
        }

        fetcher.fetch(p, pageSize, fetcherListener, p.getCancellationToken());
    }

    public int getCount(){
        return count;
    }

    public Entry<V> get(int position){
        // Only the upper bound is checked; a negative position is not caught here.
        if (position >= count) {
            logger.error("get: postion " + position
                + " is larger than the current count (" + count + ")");
            throw new ArrayIndexOutOfBoundsException(position);
        }

        // With pageSize 20, position 45 maps to page 2 at relative position 5.
        int pageNumber = position / pageSize;
        int relativePosition = position - (pageSize * pageNumber);

        Page<V> page = getPage(pageNumber);

        return page.get(relativePosition);
    }

    public boolean isError(){
        return error;
    }

    public boolean isInitialized(){
        return initialized;
    }

    /**
     * Listeners see an empty data set before the new initial fetch starts. An earlier initial
     * fetch is ignored only if its token is cancelled.
     */
    public void refresh(CancellationToken ct){
        pageCache.clear();
        count = 0;
        maxPage = 0;
        error = false;
        initialized = false;

        fireDataSetChanged();

        fetchPage(new Page<V>(this, 0, 0, 0, new CompoundCancellationToken(ct)));
    }

    protected void fireDataSetChanged(){
        dataSourceListener.onDataSetChanged();
    }

    protected void fireDataSetInitialized(boolean success){
        dataSourceListener.onDataSetInitialized(success);
    }

    protected void fireEntryFetchComplete(boolean success, Object context,
        Entry<V> entry){

        dataSourceListener.onDataFetchComplete(success, context, entry);
    }

    protected Page<V> getPage(int page){
        Page<V> p = pageCache.get(page);

        if (p == null) {

            // create a new page

            int numEntries = page == maxPage ? count - (maxPage * pageSize)
                : pageSize;

            logger.debug("Creating page " + page);

            p = new Page<V>(this, page, pageSize * page, numEntries);

            pageCache.put(new Integer(page), p);

            // trim() returns how many pages it dropped. The page just created is still returned
            // from its local reference even if it was dropped.
            int numRemoved = pageCache.trim();
            if (numRemoved > 0 && logger.isDebugEnabled()) {
                logger.debug("Removed " + numRemoved + " page(s) from pageCache");
            }
        }

        return p;
    }

    protected void onPageFetchComplete(boolean success, int count,
        Object pageStartId, Object nextPageStartId, Page<V> page,
        List<V> data, CancellationToken cancellationToken){

        boolean dataSetChanged = false;
        // Cancellation is read from the token passed with the result, not from the page.
        boolean cancelled = cancellationToken.isCancelled();

        if (logger.isDebugEnabled()) {
            logger.debug("Fetch of page " + page.getPageNumber()
                + " completed: success=" + success
                + ", cancelled=" + cancelled);
        }

        // Are we dealing with the initial request?
        if (page.getPageSize() == 0) {
            if (cancelled) {
                // Because a new initial request might already be in
                // progress, we need to ignore this one since it is no
                // longer valid.
                logger.debug("Ignoring cancelled initial fetch");
            }
            else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Creating initial page at page "
                        + page.getPageNumber());
                }

                // Seed the cache with the initial page.
                Page<V> initialPage = null;

                // Set even when the fetch failed. count and maxPage come from the result either
                // way.
                initialized = true;
                this.count = count;
                this.maxPage = Math.max(0, count - 1) / pageSize;

                if (success) {
                    initialPage = new Page<V>(this, page.getPageNumber(),
                        page.getPageNumber() * pageSize, data.size());
                }
                else {
                    // the fetch failed, seed pageCache with an empty page
                    error = true;
                    initialPage = new Page<V>(this, page.getPageNumber(),
                        page.getPageNumber() * pageSize, 0);
                }

                dataSetChanged = true;
                pageCache.put(new Integer(initialPage.getPageNumber()),
                    initialPage);

                // Listeners hear about initialization before setData() fills the initial page.
                fireDataSetInitialized(success);

                // Since the page has been fetched and populated,
                // setData() will let anyone waiting on that
                // information know about it.

                initialPage.setData(success, cancellationToken, data);
            }
        }
        else {
            // A failed fetch never changes count. A changed count drops every cached page and
            // keeps only this one.
            if (success && this.count != count) {
                // Dump the current cache if the count changed.
                // Since the count changed, we will also want to be
                // able to retrieve this page.
                this.count = count;
                pageCache.clear();
                pageCache.put(page.getPageNumber(), page);

                dataSetChanged = true;
            }

            page.setData(success, cancellationToken, data);
        }

        // At most one change event is fired per fetch result.
        if (dataSetChanged) {
            fireDataSetChanged();
        }
    }

    // provide a callback to set the retrieved data.

    private PageFetcherListener<V> fetcherListener = new PageFetcherListener<V>() {

        @Override
        public void onPageFetchComplete(boolean success, int count,
            Object pageStartId, Object nextPageStartId, Page<V> page,
            List<V> data, CancellationToken ct){

            // Forwards to the protected method so subclasses can override result handling.
            PagedDataSource.this.onPageFetchComplete(success, count,
                pageStartId, nextPageStartId, page, data, ct);
        }
    };

    /**
     * Receives data set changes, initialization results and per-entry fetch results.
     */
    public interface Listener<V> {

        public void onDataSetChanged();

        public void onDataSetInitialized(boolean success);

        public void onDataFetchComplete(boolean success, Object context,
            Entry<V> entry);
    }
}
