/*
 * Row holder for a Media item that adds container, title, when and thumbnail views to BaseRowData.
 */
package com.bellazo.android.snapbucket.datasource;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellazo.api.service.model.Media;

public class MediaRowData extends BaseRowData<Media> {
	
	public View vContainer;
	
	public TextView tvTitle;

	public TextView tvWhen;

	public ImageView ivThumb;
	
}
