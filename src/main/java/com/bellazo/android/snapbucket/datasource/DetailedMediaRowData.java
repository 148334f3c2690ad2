/*
 * Extends the media row holder with the username view that DetailedMediaSearchAdapter fills and
 * makes clickable.
 */
package com.bellazo.android.snapbucket.datasource;

import android.widget.TextView;

public class DetailedMediaRowData extends MediaRowData {
    public TextView tvUsername;
}
