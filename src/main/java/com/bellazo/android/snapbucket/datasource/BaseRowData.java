/*
 * Per-row state shared by the adapters: the bound item, its list position (used for alternating
 * row colours), and a cancellation token.
 */
package com.bellazo.android.snapbucket.datasource;

import com.bellazo.android.commons.utils.SimpleCancellationToken;

public class BaseRowData<T> {
    public T data;
    public int position;
    public SimpleCancellationToken cancellationToken;
}
