package com.bellazo.android.commons.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An ImageView that reports each layout pass to an OnLayoutListener, so callers can size their
 * content once the view's bounds are known.
 */
public class ImageView extends android.widget.ImageView {

	private OnLayoutListener onLayoutListener;

	public ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLayoutListener(OnLayoutListener onLayoutListener) {
		this.onLayoutListener = onLayoutListener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (onLayoutListener != null) {
			onLayoutListener.onLayout(this, changed, l, t, r, b);
		}
	}
}
