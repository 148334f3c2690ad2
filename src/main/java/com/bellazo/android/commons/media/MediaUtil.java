/*
 * Builds display text for a Media record: a title that falls back to upload-date text, an age
 * phrase based on time elapsed since upload, and a bold, colored username. Localized strings come
 * from the application context held by Host.
 */
package com.bellazo.android.commons.media;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.R;
import com.bellazo.android.commons.utils.TimeUtils;
import com.bellazo.api.service.model.Media;

import java.util.Date;

public class MediaUtil {
	public static String getMediaTitle(Media media) {
		String title = null;
		// A null or empty title uses the upload-date format string. If the upload date is also
		// missing, the title is an empty string.
		if (media.getTitle() == null || media.getTitle().length() == 0) {
			if (media.getUploadDate() == null)
				title = "";
			else 
				title = Host.getInstance().getAppContext().getString(R.string.media_util_media_no_title_text, media.getUploadDate());
		} else {
			title = media.getTitle();
		}
		
		return title;
	}
	
	public static String getMediaAge(Media media) {
		String result = null;

		Date uploadDate = media.getUploadDate();
		if (uploadDate == null) {
			result = "? days ago";
		} else {
			// Elapsed milliseconds since upload. An upload date in the future gives a negative
			// value, which is passed to TimeUtils unchanged.
			long timeAgo = System.currentTimeMillis() - uploadDate.getTime();
			
			String durationString = TimeUtils.getDurationString(timeAgo);
			
			result = Host.getInstance().getAppContext().getString(R.string.media_util_media_age_text, durationString);
		}	
		
		return result;
	}
	
	public static SpannableStringBuilder getUsernameLink(Context context, Media media) {
		SpannableStringBuilder result = new SpannableStringBuilder();
		result.append(media.getUsername());
		
    	ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.pb_blue));
    	StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

		// Both spans cover the whole username. INCLUSIVE_INCLUSIVE also extends them over text
		// later inserted at either end.
		result.setSpan(colorSpan, 0, result.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		result.setSpan(boldSpan, 0, result.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	
		return result;
	}
}
