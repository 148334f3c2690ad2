/*
 * Wraps an AsyncInitAdapter list adapter and shows a single placeholder row while it loads or when
 * it is empty. When closed it has no rows. When open but uninitialized it has one loading view.
 * When initialized with no data it has one empty view. Otherwise the wrapped adapter's rows pass
 * through. Changes in the wrapped adapter are forwarded to this adapter's observers.
 */
package com.bellazo.android.snapbucket.datasource;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class PlaceHolderAdapter extends BaseAdapter {

	private ListAdapter realAdapter;
	
	private AsyncInitAdapter realAdapterAsAsyncInitAdapter;
	
	private View loadingView;
	
	private View emptyView;
	
	private DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	/**
	 * The wrapped adapter must implement AsyncInitAdapter, because it is cast without a check. The
	 * forwarding observer is registered here.
	 */
	public PlaceHolderAdapter(ListAdapter realAdapter, View loadingView, View emptyView) {
		this.realAdapter = realAdapter;
		this.realAdapterAsAsyncInitAdapter = (AsyncInitAdapter)realAdapter;
		this.loadingView = loadingView;
		this.emptyView = emptyView;
		realAdapter.registerDataSetObserver(dataSetObserver);
	}
	
	/**
	 * For example, an open and initialized adapter with zero real rows gives a count of 1, and
	 * getView returns emptyView for that row.
	 */
	@Override
	public int getCount() {
		int rv;
		
		if (!realAdapterAsAsyncInitAdapter.isOpen()) {
			rv = 0;
		} else {
			if (!realAdapterAsAsyncInitAdapter.isInitialized()) {
				// loading
				rv = 1;
			} else {
				// see if we have any data
				if (realAdapter.getCount() == 0) {
					// no data
					rv = 1;
				} else {
					// we have data
					rv = realAdapter.getCount();
				}
			}
		}
		
		return rv;
	}

	@Override
	public Object getItem(int position) {
		Object rv;
		// Placeholder rows have no item, so they return null. This check does not look at isOpen,
		// because getCount reports no rows in that case.
		if (realAdapterAsAsyncInitAdapter.isInitialized()) {
			if (realAdapter.getCount() == 0){
				rv = null;
			} else {
				rv = realAdapter.getItem(position);
			}
		} else {
			rv = null;
		}
		
		return rv;
	}

	@Override
	public long getItemId(int position) {
		long rv;
		if (realAdapterAsAsyncInitAdapter.isInitialized()) {
			if (realAdapter.getCount() == 0){
				rv = 0;
			} else {
				rv = realAdapter.getItemId(position);
			}
		} else {
			rv = 0;
		}
		
		return rv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rv;
		
		if (realAdapterAsAsyncInitAdapter.isInitialized()) {
			if (realAdapter.getCount() == 0) {
				rv = emptyView;
			} else {
				// Placeholder views are not rows of the wrapped adapter, so they are never handed
				// to it for reuse.
				if (convertView == null || convertView == emptyView || convertView == loadingView) {
					rv = realAdapter.getView(position, null, parent);
				} else {
					rv = realAdapter.getView(position, convertView, parent);
				}
			}
		} else {
			rv = loadingView;
		}
		
		return rv;
		
	}

}
