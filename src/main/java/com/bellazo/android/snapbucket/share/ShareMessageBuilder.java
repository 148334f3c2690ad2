/*
 * Builds share-intent subjects and bodies for a snap or a media item from its "what" and "where"
 * text, choosing one of four string templates by which of the two are non-empty after trimming.
 * buildSnapShareIntent and buildEmailHtml take their subject from buildService, then add a body
 * whose template is picked by the same empty/non-empty rule. Snap bodies link to the URL from
 * getBestUrl, which prefers the given media's short URL, then its browse URL, then the processed
 * queue item's URL, then the user's album URL joined to the default album. All methods are static
 * and write into an Intent the caller supplies.
 */
package com.bellazo.android.snapbucket.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.upload.queue.QueueItem;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.api.service.model.Media;

import org.apache.commons.lang.StringUtils;

public class ShareMessageBuilder {

	/**
	 * Picks one of four templates by which of what and where are non-empty after trimming, and
	 * passes the "#" prefix or an empty string as the first argument. A null rawWhat or rawWhere
	 * counts as empty.
	 */
	public static String buildService(Context context, boolean useHash, String rawWhat, String rawWhere) {
		// trimToEmpty turns null into "", so the length checks below never see null; e.g. rawWhat
		// "  Park " and rawWhere null become "Park" and "", which selects the what-only template.
		String what = StringUtils.trimToEmpty(rawWhat);
		String where = StringUtils.trimToEmpty(rawWhere);
		String hash  = useHash ? "#" : "";
		
		String message;
		if (what.length() == 0 && where.length() == 0) {
			message = context.getString(R.string.share_message_builder_service_default, hash);
		} else if (what.length() > 0 && where.length() == 0) {
			message = context.getString(R.string.share_message_builder_service_what, hash, what);
		} else if (what.length() == 0 && where.length() > 0) {
			message = context.getString(R.string.share_message_builder_service_where, hash, where);
		} else {
			message = context.getString(R.string.share_message_builder_service_what_where, hash, what, where);
		}
		
		return message;
	}
	
	public static void buildBroadSnapShareIntent(Context context, Intent intent, Snap snap, Media media) {
		buildSnapShareIntent(context, intent, "image/*", snap, media);
	}

	public static void buildEmailSnapShareIntent(Context context, Intent intent, Snap snap, Media media) {
		buildSnapShareIntent(context, intent, "text/plain", snap, media);
	}
	
	/**
	 * Prepare an intent with information about the snap.
	 * @param intent
	 * @param snap
	 */
	public static void buildSnapShareIntent(Context context, Intent intent, String intentType, Snap snap, Media media) {
		
		// The subject never has the "#" prefix here, and null what or where is allowed because
		// buildService maps it to "".
		String subject = buildService(context, false, snap.displayWhat, snap.displayWhere);

		// define the type
		intent.setType(intentType);
		
		// set the subject
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);

		// set the stream from the processed queue item, if any
		if (snap.processedQueueItem != null) {
			// An attachment stream is set only when a processed queue item exists, so an intent
			// for an unprocessed snap carries text but no EXTRA_STREAM.
			Uri localUri = snap.processedQueueItem.getMediaUri();
			intent.putExtra(Intent.EXTRA_STREAM, localUri);
		}
		
		// Gives the same result as trimToEmpty, and these trimmed values are both passed to the
		// template and used to pick it.
		String sanitizedDisplayWhat = snap.displayWhat == null ? "" : snap.displayWhat.trim();
		String sanitizedDisplayWhere = snap.displayWhere == null ? "" : snap.displayWhere.trim();
		
		// E.g. what "" and where "Beach" selects the where-only template; both empty selects the
		// default.
		int messageId = chooseMessage(
				sanitizedDisplayWhat,
				sanitizedDisplayWhere,
				R.string.share_message_builder_snap_share_text_default,
				R.string.share_message_builder_snap_share_text_what,
				R.string.share_message_builder_snap_share_text_where,
				R.string.share_message_builder_snap_share_text_what_where);
		
		String snapbucketUrl = context.getString(R.string.share_app_tag_url);
		// Every template gets all four arguments in the same order; String.format ignores any
		// trailing arguments a template does not reference.
		String body = context.getString(messageId, sanitizedDisplayWhat, sanitizedDisplayWhere, getBestUrl(snap, media), snapbucketUrl);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// The same body is also put under the "sms_body" key so messaging apps receive the text.
		intent.putExtra("sms_body", body);
		
	}
	
	/**
	 * For share sites that generate text of their own, provide text with a URL.
	 */
	public static void buildUrlShareIntent(Context context, Intent intent, Media media) {
		
		// The short URL is used when present; otherwise the browse URL, which may itself be null.
		String shareUrl = media.getShortUrl() == null ? media.getBrowseUrl() : media.getShortUrl();
		
		// Empty what and where always select the default service subject.
		String subject = buildService(context, false, "", "");

		// define the type
		intent.setType("text/plain");
		
		// set the subject
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		String body = context.getString(R.string.share_message_builder_generic_text_default, shareUrl);
		intent.putExtra(Intent.EXTRA_TEXT, body);
	}
	
	/**
	 * @param snap
	 * @param exactMatch when this is provided, it will always prefer to use it
	 * @return
	 */
	public static String getBestUrl(Snap snap, Media exactMatch) {
		
		String bestUrl;
		
		// Preference order without an exact match: the processed item's URL if non-empty,
		// otherwise the album URL plus the default album name.
		if (exactMatch == null) {
			QueueItem item = snap.processedQueueItem;
			if (item != null && !StringUtils.isEmpty(item.getPbUrl())) {
				bestUrl = item.getPbUrl();
			} else {
				String albumUrl = Host.getInstance().getUser().getAlbumUrl();
				// Strips trailing slashes one at a time, e.g. "a/b//" becomes "a/b/" and then
				// "a/b", before the default album name is appended with no separator added.
				while (albumUrl.endsWith("/")) {
					albumUrl = StringUtils.chomp(albumUrl, "/");
				}
				bestUrl = albumUrl + SnapbucketPreferenceManager.getDefaultAlbum();
			}
		} else {
			// Same short-then-browse rule as buildUrlShareIntent.
			if (exactMatch.getShortUrl() == null) {
				bestUrl = exactMatch.getBrowseUrl();
			} else {
				bestUrl = exactMatch.getShortUrl();
			}
		}
		
		return bestUrl;
	}
	
	/**
	 * Same four-way rule as buildService, but it returns a resource id; callers must pass
	 * non-null, already-trimmed strings because length() is called directly.
	 */
	private static int chooseMessage(
			String what,
			String where,
			int defaultMessageResId,
			int whatMessageResId,
			int whereMessageResId,
			int whatWhereMessageResId) {
		int messageId;
		
		if (what.length() == 0 && where.length() == 0) {
			messageId = defaultMessageResId;
		} else if (what.length() > 0 && where.length() == 0) {
			messageId = whatMessageResId;
		} else if (what.length() == 0 && where.length() > 0) {
			messageId = whereMessageResId;
		} else {
			messageId = whatWhereMessageResId;
		}
		
		return messageId;
	}
	
	/**
	 * Setup an HTML body for email.
	 */
	public static void buildEmailHtml(Context context, Intent intent, String rawWhat, String rawWhere, Media media) {
	
		String subject = buildService(context, false, rawWhat, rawWhere);
		
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		// Unlike buildService, trim() is called directly here, so rawWhat and rawWhere must be
		// non-null.
		String what = rawWhat.trim();
		String where = rawWhere.trim();
		
		String imgSrc = media.getThumbUrl();
		String imgHref = media.getBrowseUrl();
		String snapbucketUrl = context.getString(R.string.share_app_tag_url);
		
		String body;
		// Only the default template receives the thumbnail URL, browse URL and app URL; the other
		// three get only the what and where text.
		if (what.length() == 0 && where.length() == 0) {
			body = context.getString(R.string.share_message_builder_email_html_default, imgSrc, imgHref, snapbucketUrl);
		} else if (what.length() > 0 && where.length() == 0) {
			body = context.getString(R.string.share_message_builder_email_html_what, what);
		} else if (what.length() == 0 && where.length() > 0) {
			body = context.getString(R.string.share_message_builder_email_html_where, where);
		} else {
			body = context.getString(R.string.share_message_builder_email_html_what_where, what, where);
		}
		// Html.fromHtml turns the markup into styled text, so EXTRA_TEXT holds a Spanned rather
		// than the raw HTML string.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
	}

	
}
