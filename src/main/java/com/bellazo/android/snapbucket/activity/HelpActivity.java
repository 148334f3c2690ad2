/*
 * Help screen built on a shared help activity. It catches event strings passed to trapUrl and
 * turns them into navigation, browser, feedback or mail-chooser launches. onCreate fills the traps
 * list, trapUrl claims only strings in that list and hands them to onTrappedUrl, and that method's
 * if-chain picks the handler. onStart sends a help-viewed tracking event each time the screen
 * becomes visible.
 */
package com.bellazo.android.snapbucket.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferences;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpActivity extends com.bellazo.android.commons.activity.misc.HelpActivity {

	/**
	 * onPhotobucketMobile opens this in a browser; the other two browser targets come from string
	 * resources instead.
	 */
	protected static final String MOBILE_WEB_URL = "http://m.bellazo.com?src=snap-xpromo";
	
	// event traps
	protected static final String EVENT_START_SNAPPING = "event:start_snapping";
	protected static final String EVENT_GO_TO_SETTINGS = "event:go_to_settings";
	protected static final String EVENT_FEEDBACK = "event:feedback";
	protected static final String EVENT_PHOTOBUCKET_MOBILE = "event:mobile_web";
	protected static final String EVENT_DOWNLOAD_PB_MOBILE = "event:download_photobucket_mobile";
	protected static final String EVENT_RATE_SNAPBUCKET = "event:rate_snapbucket";
	protected static final String EVENT_MAIL_SUPPORT = "event:mail_support";
	
	private static final String SOURCE = "help";
	private static final Logger logger = LoggerFactory.getLogger(HelpActivity.class);
	
	/**
	 * onCreate fills this once per instance, so trapUrl claims nothing before then. Each entry
	 * needs a matching branch in onTrappedUrl, or the event is claimed but ignored.
	 */
	private List<String> traps = new ArrayList<String>();

	public static void startActivity(Context context) {
		Intent i = new Intent(context, HelpActivity.class);
		context.startActivity(i);
	}
	
	@Override
	protected Logger getLogger() {
		return logger;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		traps.add(EVENT_START_SNAPPING);
		traps.add(EVENT_GO_TO_SETTINGS);
		traps.add(EVENT_FEEDBACK);
		traps.add(EVENT_PHOTOBUCKET_MOBILE);
		traps.add(EVENT_DOWNLOAD_PB_MOBILE);
		traps.add(EVENT_RATE_SNAPBUCKET);
		traps.add(EVENT_MAIL_SUPPORT);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    
	    // track
		SnapbucketTracking.event("help_viewed");
	}

	/**
	 * Returns true only for strings in traps, after dispatching them. For example, event:feedback
	 * opens feedback and returns true, while any other string returns false and is left to the
	 * caller.
	 */
	@Override
	protected boolean trapUrl(String event) {
		boolean result = false;
		if (traps.contains(event)) {
			onTrappedUrl(event);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Matches with equals, so an event must equal a constant exactly; a string that matches no
	 * branch does nothing.
	 */
	protected void onTrappedUrl(String event) {
		if (EVENT_START_SNAPPING.equals(event)) {
			onStartSnappingClicked();
		} else if (EVENT_GO_TO_SETTINGS.equals(event)) {
			onGoToSettingsClicked();
		} else if (EVENT_FEEDBACK.equals(event)) {
			onFeedback();
		} else if (EVENT_PHOTOBUCKET_MOBILE.equals(event)) {
			onPhotobucketMobile();
		} else if (EVENT_DOWNLOAD_PB_MOBILE.equals(event)) {
			onDownloadPbMobile();
		} else if (EVENT_RATE_SNAPBUCKET.equals(event)) {
			onRateSnapbucket();
		} else if (EVENT_MAIL_SUPPORT.equals(event)) {
			onMailSupport();
		}
	}
	
	/**
	 * Both navigation handlers finish this screen after launching, so back does not return to
	 * help; the feedback, browser and mail handlers keep it on the stack.
	 */
	protected void onGoToSettingsClicked() {
		SnapbucketPreferences.startActivity(this);
		finish();		
	}
	
	protected void onStartSnappingClicked() {
		CaptureActivity.startActivity(this, false);
		finish();		
	}
	
	protected void onFeedback() {
		FeedbackActivity.startActivity(this, SOURCE);
	}

	private void onPhotobucketMobile() {
		String url = MOBILE_WEB_URL;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	private void onDownloadPbMobile() {
		SnapbucketTracking.event("download_pb_app");
		String url = getString(R.string.help_pbmobile_url);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	
	private void onRateSnapbucket() {
		SnapbucketTracking.event("rate_our_app");
		String url = getString(R.string.help_rate_url);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	
	/**
	 * Wraps the send intent in a chooser titled from a string resource, so the user picks the mail
	 * app; the recipient array holds one support address.
	 */
	private void onMailSupport() {
		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.setType("text/html");
		mail.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.email_support_address)});
		mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_support_subject));
		startActivity(Intent.createChooser(mail,getString(R.string.email_support_choose)));
	}
}
