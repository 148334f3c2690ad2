/*
 * Builds spans that render text as a clickable, bold, pb_blue link and applies them through
 * SpannableUtils.wrapText.
 */
package com.bellazo.android.snapbucket.util;

import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.utils.SpannableUtils;
import com.bellazo.android.snapbucket.R;

/**
 * Utils for creating and modifying spannables.
 */
public class SBSpanUtils {
	
	/**
	 * The colour is read from the Host app context on every call, so Host must already hold a
	 * context; each call returns new color and style span objects.
	 */
	public static CharacterStyle[] newTextSpans(ClickableSpan clickable) {
		CharacterStyle[] spans = new CharacterStyle[] {
				clickable,
				new ForegroundColorSpan(Host.getInstance().getAppContext().getResources().getColor(R.color.pb_blue)),
				new StyleSpan(android.graphics.Typeface.BOLD)};
		
		return spans;
	}

	/**
	 * Example: "terms" becomes "##terms##".
	 */
	public static String tokenize(String s) {
		return "##" + s + "##";
	}
	
	public static CharSequence makeClickableText(CharSequence cs, ClickableSpan clickable) {
		return SpannableUtils.wrapText(cs, newTextSpans(clickable));
	}

	public static CharSequence makeClickableText(CharSequence cs, String wrap, ClickableSpan clickable) {
		return SpannableUtils.wrapText(cs, wrap, newTextSpans(clickable));
	}
}
