/*
 * Renders media search results as rows with a thumbnail, title, clickable username and age. The
 * constructor reads the thumbnail size and stripe colours, and asks the subclass for a single
 * username click listener that all rows share. newView inflates media_list_row into a holder that
 * the subclass creates. The render methods then fill the holder for the loaded, loading or failed
 * state, and renderCommon stripes each row by position.
 */
package com.bellazo.android.snapbucket.datasource;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellazo.android.commons.cache.ThumbCache;
import com.bellazo.android.commons.data.PageFetcher;
import com.bellazo.android.commons.media.MediaUtil;
import com.bellazo.android.snapbucket.R;
import com.bellazo.api.service.model.Media;

/**
 * Media for results deriving from {@link DetailedMediaSearchAdapter}. Shows media thumb, media
 * title, and username.
 * 
 */
public abstract class DetailedMediaSearchAdapter<T extends DetailedMediaRowData> extends
        MediaSearchAdapter<T> {

    private Rect thumbnailSize;
    private int rowDarkColor;
    private int rowLightColor;
    /**
     * One listener serves every row; it finds the clicked row through the holder set as the
     * username view's tag.
     */
    private View.OnClickListener usernameClickListener;

    public DetailedMediaSearchAdapter(Context context,
            PageFetcher<Media> mediaFetcher, ThumbCache thumbCache) {
        super(context, mediaFetcher, thumbCache);
        thumbnailSize = new Rect(0, 0,
                context.getResources().getDimensionPixelSize(R.dimen.media_list_thumbnail_width),
                context.getResources().getDimensionPixelSize(R.dimen.media_list_thumbnail_height));

        rowDarkColor = context.getResources().getColor(R.color.list_row_dark);
        rowLightColor = context.getResources().getColor(R.color.list_row_light);

        // Called from this constructor, before any subclass constructor body runs, so
        // implementations must not depend on subclass fields.
        usernameClickListener = createUsernameClickListener();
    }

    @Override
    protected Rect getThumbnailSize() {
        return thumbnailSize;
    }

    @Override
    protected View newView(Context context, ViewGroup parent, int forGroupId) {
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.media_list_row, parent, false);
        T viewData = createRowData();
        viewData.vContainer = view.findViewById(R.id.rl_root);
        viewData.ivThumb = (ImageView) view.findViewById(R.id.iv_thumb);
        viewData.tvTitle = (TextView) view.findViewById(R.id.tv_title);
        viewData.tvUsername = (TextView) view.findViewById(R.id.tv_username);
        viewData.tvWhen = (TextView) view.findViewById(R.id.tv_when);
        view.setTag(viewData);
        // The holder is also the username view's tag, so the shared listener can recover the row's
        // Media from the view that was clicked.
        viewData.tvUsername.setTag(viewData);
        viewData.tvUsername.setOnClickListener(usernameClickListener);
        return view;
    }

    @Override
    protected void renderCommon(T viewData) {
        // Even positions get the dark colour and odd positions the light one; rows 0, 1 and 2 are
        // dark, light and dark.
        if (viewData.position % 2 ==0) {
            viewData.vContainer.setBackgroundColor(rowDarkColor);
        } else {
            viewData.vContainer.setBackgroundColor(rowLightColor);
        }
    }

    @Override
    protected void renderData(T viewData) {
        handleThumbnail(viewData);
        Media data = viewData.data;
        viewData.tvTitle.setText(MediaUtil.getMediaTitle(data));
        viewData.tvUsername.setText(MediaUtil.getUsernameLink(context, data));
        viewData.tvWhen.setText(MediaUtil.getMediaAge(data));
    }

    @Override
    protected void renderLoadFailure(T viewData) {
        // Username and age are cleared so a reused row does not show the previous item's values.
        viewData.tvTitle.setText("Failed to load!");
        viewData.ivThumb.setImageResource(R.drawable.snap_image_loading);
        viewData.tvUsername.setText("");
        viewData.tvWhen.setText("");
    }

    @Override
    protected void renderLoading(T viewData) {
        viewData.tvTitle.setText("Loading...");
        viewData.ivThumb.setImageResource(R.drawable.snap_image_loading);
        viewData.tvUsername.setText("");
        viewData.tvWhen.setText("");
    }

    protected abstract View.OnClickListener createUsernameClickListener();

    protected abstract T createRowData();
}
