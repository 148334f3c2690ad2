/*
 * Declares a callback notified when a paged data source changes.
 */
package com.bellazo.android.commons.data;

public interface PagedDataSourceListener<V> {

	public void onDataSetChanged(PagedDataSource<V> pagedDataSource);
	
}
