/*
 * List adapter backed by a PagedDataSource built from a PageFetcher, whose entries may still be
 * loading when a row is bound. open starts data source initialization with a fresh cancellation
 * token, refresh restarts it, and close cancels it and clears the data. When an entry finishes
 * loading later, the listener receives the row that bindView passed in and renders it. For that to
 * work, each view must carry its row object as its tag.
 */
package com.bellazo.android.snapbucket.datasource;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bellazo.android.commons.data.Entry;
import com.bellazo.android.commons.data.EntryGetResult;
import com.bellazo.android.commons.data.PageFetcher;
import com.bellazo.android.commons.data.PagedDataSource;
import com.bellazo.android.commons.utils.CancellationToken;
import com.bellazo.android.commons.utils.SimpleCancellationToken;

import org.slf4j.Logger;

/**
 * Provides common behavior for SnapBucket data source adapters. Namely, 
 * adapters populated from a PageFetcher, and this adapter is consumed by 
 * a ListView
 */
public abstract class PagedDataAdapter<T, V extends BaseRowData<T>> extends BaseAdapter implements AsyncInitAdapter {
	
	/**
	 * These defaults reach PagedDataSource through getPageCacheSize and getPageSize. To change
	 * them, subclasses override those getters.
	 */
	private static final int DEFAULT_PAGE_CACHE_SIZE = 4;

	private static final int DEFAULT_PAGE_SIZE = 25;
	
	protected Context context;

	protected PagedDataSource<T> dataSource;
	
	private boolean open;
	
	private CancellationToken initCancellationToken;
	
	/**
	 * The context in onDataFetchComplete is cast to V because bindView passes the row as the
	 * context to entry.getValue.
	 */
	private PagedDataSource.Listener<T> dataSourceListener = new PagedDataSource.Listener<T>() {
		@Override
		public void onDataFetchComplete(boolean success, Object context, Entry<T> entry) {
			PagedDataAdapter.this.onDataFetchComplete(success, (V)context, entry);
		}

		@Override
		public void onDataSetChanged() {
			getLogger().debug("onDataSetChanged");
			notifyDataSetChanged();
		}

		@Override
		public void onDataSetInitialized(boolean success) {
			PagedDataAdapter.this.onDataSetInitialized(success);
		}
	};
	
	/**
	 * createDataSource and the size getters run here, inside the superclass constructor, so
	 * overrides cannot rely on subclass fields being set yet.
	 */
	public PagedDataAdapter(Context context, PageFetcher<T> pageFetcher) {
		this.context = context;
		this.dataSource = createDataSource(pageFetcher, dataSourceListener);
	}

	 // -- AsyncInitAdapter
	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public boolean isInitialized() {
		return dataSource.isInitialized();
	}

	@Override
	public boolean isError() {
		return dataSource.isError();
	}

	// --

	public void open() {
		if (!open) {
			open = true;
			// Notifies before init so observers already see the adapter as open but not
			// initialized, which is the loading state.
			notifyDataSetChanged();
			initCancellationToken = new SimpleCancellationToken();
			dataSource.init(initCancellationToken);
		}
	}

	public void close() {
		if (open) {
			open = false;
			// Cancels any init still in progress before the data is cleared.
			if (initCancellationToken != null) {
				initCancellationToken.cancel();
				initCancellationToken = null;
			}
			dataSource.clear();
		}
	}

	public void refresh() {
		if (!open) {
			throw new IllegalStateException("The adapter is not open");
		}

		// Only one init token is active at a time: the previous one is cancelled before refresh
		// creates a new one.
		if (initCancellationToken != null) {
			initCancellationToken.cancel();
		}
		initCancellationToken = new SimpleCancellationToken();
		dataSource.refresh(initCancellationToken);
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public int getCount() {
		return dataSource.getCount();
	}

	/**
	 * Returns the element at the specified position.
	 * 
	 * @return an Entry that can be used to fetch the data at the current position.
	 */
	@Override
	public Object getItem(int position) {
		return dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, while hasStableIds reports true.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = newView(context, parent, position);
		}

		Entry<T> entry = dataSource.get(position);
		bindView(v, context, entry);
		return v;
	}

	@SuppressWarnings("unchecked")
	public void bindView(View view, Context context, Entry<T> entry) {
		// The view's tag must be a V, which newView is expected to set.
		V row = (V)view.getTag();
		
		// A recycled view may still be waiting on an earlier position's fetch. Cancelling its
		// token signals that the fetch is no longer wanted for this row.
		if (row.cancellationToken != null) {
			row.cancellationToken.cancel();
			row.cancellationToken = null;			
		}
		
		row.position = entry.getPosition();
		
		// update the state of the view based on entry value
		SimpleCancellationToken cancellationToken = new SimpleCancellationToken();
		EntryGetResult<T> entryResult = entry.getValue(row, cancellationToken);
		
		// Runs before any status renderer, and runs again in onDataFetchComplete when an async
		// load finishes.
		renderCommon(row);
		
		switch (entryResult.getStatus()) {
			case LOADING: 
				// The token is kept only while loading, so the next bind or the completion
				// callback can clear it.
				row.cancellationToken = cancellationToken;
				renderLoading(row);
				break;
			case LOADED:
				row.data = entryResult.getValue();
				renderData(row);
				break;
			case FAILED:
				renderLoadFailure(row);
		}
	}

	protected PagedDataSource<T> createDataSource(PageFetcher<T> pageFetcher, PagedDataSource.Listener<T> dataSourceListener) {
		return new PagedDataSource<T>(getPageCacheSize(), 
				getPageSize(), 
				pageFetcher, 
				dataSourceListener);
		
	}
	
	protected int getPageCacheSize() {
		return DEFAULT_PAGE_CACHE_SIZE;
	}
	
	protected int getPageSize() {
		return DEFAULT_PAGE_SIZE;
	}
	
	protected void renderCommon(V row) {
	}
	
	private void onDataFetchComplete(boolean success, V row, Entry<T> entry) {
		// Clears the token first, because the row has stopped waiting whether or not the fetch
		// succeeded.
		row.cancellationToken = null;
		
		if (success) {
			row.data = entry.getValue();
			renderCommon(row);
			renderData(row);
		} else {
			renderLoadFailure(row);
		}
	}

	private void onDataSetInitialized(boolean success) {
		// Only forgets the token; isInitialized and isError are read from the data source itself.
		initCancellationToken = null;
	}
	
	protected abstract View newView(Context context, ViewGroup parent, int position);
	
	protected abstract void renderLoading(V row);
	
	protected abstract void renderLoadFailure(V row);
	
	protected abstract void renderData(V row);
	
	protected abstract Logger getLogger();
	
}
