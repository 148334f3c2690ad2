package com.bellazo.android.snapbucket.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable span drawn without the link color and underline; SBSpanUtils.newTextSpans gives the
 * text its color and bold style.
 */
public abstract class SBClickableSpan extends ClickableSpan {

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false);
	}
}
