package com.bellazo.android.commons.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

public class SpannableUtils {
	public static final String TOKEN = "##";

	/**
	 * Wrap text between the standard token "##" with the given CharacterStyles.
	 * @param text
	 * @param cs
	 */
	public static CharSequence wrapText(CharSequence text, CharacterStyle... cs) {
		return wrapText(text, TOKEN, cs);
	}
	
	public static CharSequence wrapText(CharSequence text, String token, CharacterStyle... cs) {
		return setSpanBetweenTokens(text, token, cs);
	}
	
	public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs){
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        setSpanBetweenTokensForSSB(ssb, token, cs);
        return ssb;
    }
	
	/**
	 * Only the first token pair is styled; later pairs stay in the text. For "a##b##c", "b" is
	 * styled at 3..4, and after both deletions the text is "abc" with the span shifted to 1..2.
	 */
	public static void setSpanBetweenTokensForSSB(SpannableStringBuilder text, String token, CharacterStyle... cs){
        int tokenLen = token.length();
        
        int start = text.toString().indexOf(token) + tokenLen;
        // The closing token is searched only after the opening one.
        int end = text.toString().indexOf(token, start);
        
        if (start > -1 && end > -1){
            // Every style gets the same range.
            for (CharacterStyle c : cs){
                text.setSpan(c, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // remove the tokens for cleanliness...could be un/re-done later with a simple substring
            // we do end first to not loose set position.
            text.delete(end, end + tokenLen);
            text.delete(start - tokenLen, start);
        }
	}
}
