/*
 * Paged adapter of Media rows that loads thumbnails through a ThumbCache. handleThumbnail asks the
 * subclass for a thumbnail size, picks the Media URL suited to that width and height, and has the
 * cache fill the row's image view. It requires row.data to be set already.
 */
package com.bellazo.android.snapbucket.datasource;

import android.content.Context;
import android.graphics.Rect;

import com.bellazo.android.commons.cache.ThumbCache;
import com.bellazo.android.commons.data.PageFetcher;
import com.bellazo.api.service.model.Media;

public abstract class MediaSearchAdapter<V extends MediaRowData> extends PagedDataAdapter<Media, V> {

	private ThumbCache thumbCache;
	
	public MediaSearchAdapter(Context context, PageFetcher<Media> pageFetcher, ThumbCache thumbCache) {
		super(context, pageFetcher);
		this.thumbCache = thumbCache;
	}

	protected void handleThumbnail(V row) {
		Rect thumbSize = getThumbnailSize();
		thumbCache.handleImageView(row.ivThumb, row.data.getOptimalUrl(thumbSize.width(), thumbSize.height()));
	}
	
	protected abstract Rect getThumbnailSize(); 
	
}
