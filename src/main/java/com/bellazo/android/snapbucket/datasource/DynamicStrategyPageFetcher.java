/*
 * Fetches one page by running API strategies like StrategyPageFetcher, but when a chunk comes back
 * empty and the server supplies a next start id, it tries again from that id. The inherited fetch
 * obtains this file's task through createFetchTask and runs it. doInBackground waits, checks
 * cancellation and whether the page already has data, runs the strategy loop and stores the
 * outcome in fields. onPostExecute then hands those fields to the listener.
 */
package com.bellazo.android.snapbucket.datasource;

import com.bellazo.android.commons.data.Page;
import com.bellazo.android.commons.data.PageFetcherListener;
import com.bellazo.android.commons.utils.CancellationToken;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.Strategy;
import com.bellazo.api.service.exception.APIException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DynamicStrategyPageFetcher<T extends Object, V extends Strategy> extends StrategyPageFetcher<T, V> {

	private static final Logger logger = LoggerFactory.getLogger(DynamicStrategyPageFetcher.class);
	
	/**
	 * Called by the inherited fetch, which runs the returned task straight away.
	 */
	@Override
	protected SimpleAsyncTask createFetchTask(Page<T> page, int pageSize, PageFetcherListener<T> fetcherListener, CancellationToken cancellationToken) {
		return new FetchTask(page, pageSize, fetcherListener, cancellationToken);
	}

	private class FetchTask extends SimpleAsyncTask {
		
		private Page<T> page;
		
		private int pageSize;
		
		private PageFetcherListener<T> listener;
		
		private CancellationToken cancellationToken;
		
		/**
		 * Outcome of the last strategy run. When the task is cancelled or skips a page that
		 * already has data, these keep their defaults (null results, false success, zero count,
		 * null ids), and the listener still receives them.
		 */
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
				// Waits up to 500 ms in 100 ms sleeps and checks for cancellation before each
				// sleep. For example, a cancel at 250 ms is noticed after the sleep that ends near
				// 300 ms.
				long start = System.currentTimeMillis();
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
			} else if (page.getHasData()) {
				getLogger().info("Page " + page.getPageNumber() + " already has data, skipping");
			} else {
				try {
					// keep fetching while a chunk comes back empty but the server supplies
					// a next start id, until data is found or no next start id is given
					
					boolean keepGoing = true;
					// The first chunk starts at the page's own start id. Each later round starts
					// from the previous chunk's nextPageStartId.
					Object entryStartId = page.getEntryStartId();
					while (keepGoing) {
						logger.debug("Creating strategy for fetch of page " + page.getPageNumber() + ", entryStartId=" + entryStartId);
						V strategy = createStrategy(page.getPageNumber(), entryStartId, pageSize);
						strategy = (V)getApiService().execute(strategy);
						totalCount = getTotalCount(strategy);
						results = getResults(strategy);
						pageStartId = getPageStartId(strategy);
						nextPageStartId = getNextPageStartId(strategy);

						// The loop ends only when a chunk has results or has no next start id. The
						// fields then hold the last chunk's values, so a run where every chunk is
						// empty reports success with an empty list.
						if (results.size() == 0) {
							if (nextPageStartId != null) {
								logger.info("Fetch of page " + page.getPageNumber() + " with entryStartId " + entryStartId + " did not contain any data, trying next chunk (nextPageStartId=" + nextPageStartId + ")");
								entryStartId = nextPageStartId;
								keepGoing = true;
							} else {
								logger.info("Fetch of page " + page.getPageNumber() + " with entryStartId " + entryStartId + " did not return any data, and nextPageStartId is null, terminating");
								keepGoing = false;
							}
						} else {
							logger.info("Fetch of page " + page.getPageNumber() + " with entryStartId " + entryStartId + " returned " + results.size() + " records, terminating. pageStartId=" + pageStartId + ", nextPageStartId=" + nextPageStartId);
							keepGoing = false;
						}
					}
					
					// An APIException in any round skips this line and leaves success false.
					// Fields set by earlier rounds keep their values.
					success = true;
				} catch (APIException e) {
					getLogger().error("Unable to fetch page " + page.getPageNumber(), e);
					success = false;
				}
			}
		}
		
		@Override
		protected void onPostExecute() {
			// Reports whatever doInBackground stored, so it depends on running after it.
			listener.onPageFetchComplete(success, totalCount, pageStartId,nextPageStartId, page, results, cancellationToken);
		}
		
	}
	
}
