package com.bellazo.android.snapbucket.datasource;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.data.Page;
import com.bellazo.android.commons.data.PageFetcher;
import com.bellazo.android.commons.data.PageFetcherListener;
import com.bellazo.android.commons.utils.CancellationToken;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.Strategy;
import com.bellazo.api.service.exception.APIException;

import java.util.List;

import org.slf4j.Logger;

/**
 * A PageFetcher that runs one API Strategy per page. Subclasses build the strategy and read the
 * count and results from it.
 */
public abstract class StrategyPageFetcher<T extends Object, V extends Strategy> implements PageFetcher<T> {

    @Override
    public void fetch(Page<T> page,
            int pageSize, 
            PageFetcherListener<T> fetcherListener, 
            CancellationToken cancellationToken) {
        
        SimpleAsyncTask task = createFetchTask(page, pageSize, fetcherListener, cancellationToken);
        // Each fetch gets its own task; results reach the listener through its onPostExecute.
        task.run();
        
    }
    
    protected SimpleAsyncTask createFetchTask(Page<T> page, int pageSize, PageFetcherListener<T> fetcherListener, CancellationToken cancellationToken) {
        return new FetchTask(page, pageSize, fetcherListener, cancellationToken);
    }
    
    /**
     * entryStartKey is the page's entry start id and may be null when the page has none.
     */
    protected abstract V createStrategy(int pageNumber, Object entryStartKey, int pageSize);
    
    protected abstract List<T> getResults(V strategy);
    
    protected abstract int getTotalCount(V strategy);
    
    protected abstract Logger getLogger();
    
    protected ApiService getApiService() {
        // A new ApiService is created for every call.
        return Host.getInstance().getApiServiceFactory().createApiService();
    }
    
    /**
     * Sub classes can specify the start key that was used by the given strategy.
     * 
     * @param strategy The strategy that has been executed
     * @return The pageStart identifier or null if not supplied
     */
    protected Object getPageStartId(V strategy) {
    	return null;
    }

    /**
     * Sub classes can specify the next start key to use as the start key for the next page.
     * 
     * @param strategy The strategy that has been executed
     * @return The nextPageStart identifier or null if not supplied
     */
	protected Object getNextPageStartId(V strategy) {
		return null;
	}
    
    private class FetchTask extends SimpleAsyncTask {
        
        private Page<T> page;
        
        private int pageSize;
        
        private PageFetcherListener<T> listener;
        
        private CancellationToken cancellationToken;
        
        private List<T> results;

        private boolean success;
        
        private int totalCount;
        
        private Object pageStartId;
        
        private Object nextPageStartId;
        
        public FetchTask(Page<T> page, int pageSize, PageFetcherListener<T> listener, CancellationToken cancellationToken) {
            this.page = page;
            this.pageSize = pageSize;
            this.listener = listener;
            this.cancellationToken = cancellationToken;
        }

        @Override
        protected void doInBackground() {
            // Throttle fetches of pages other than page 0 so rapid scrolling doesn't fire off
            // a large number of fetches. Check periodically to see if the fetch has been cancelled.
            
            if (page.getPageNumber() == 0) {
                getLogger().debug("Executing strategy immediately for page 0");
            } else {
                long start = System.currentTimeMillis();
                // Waits up to 500 ms in 100 ms steps, so a cancel is noticed within about one
                // step. An interrupt only cuts a step short.
                while (!cancellationToken.isCancelled() && System.currentTimeMillis() - start < 500L) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        //ignore
                    }
                }
            }
            
            if (cancellationToken.isCancelled()) {
                getLogger().info("Fetch of page " + page.getPageNumber() + " cancelled");
            } else {
            	// A page that already holds data makes no API call; the listener is still called,
            	// with success false.
            	if (page.getHasData()) {
	                getLogger().info("Page " + page.getPageNumber() + " already has data, skipping");
	            } else {
	                try {
	                    V strategy = createStrategy(page.getPageNumber(), page.getEntryStartId(), pageSize);
	                    // execute returns the executed strategy; the results are read from it, not
	                    // from the one passed in.
	                    strategy = (V)getApiService().execute(strategy);
	                    totalCount = getTotalCount(strategy);
	                    results = getResults(strategy);
	                    pageStartId = getPageStartId(strategy);
	                    nextPageStartId = getNextPageStartId(strategy);
	                    success = true;
	                } catch (APIException e) {
	                    getLogger().error("Unable to fetch page " + page.getPageNumber(), e);
	                    success = false;
	                }
	            }
            }
        }
        
        @Override
        protected void onPostExecute() {
            // When cancelled or skipped, success is false, totalCount is 0, and results and ids
            // are null.
            listener.onPageFetchComplete(success, totalCount, pageStartId,nextPageStartId, page, results, cancellationToken);
        }
        
    }

}
