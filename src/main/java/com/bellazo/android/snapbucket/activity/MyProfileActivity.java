package com.bellazo.android.snapbucket.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.widget.NavBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyProfileActivity extends UserProfileActivity {
	
	private static final Logger logger = LoggerFactory.getLogger(MyProfileActivity.class);
	
	/**
	 * Defaults to the UPLOADED tab without the flip animation.
	 */
	public static void startActivity(Context context, String source) {
		startActivity(context, source, false);
	}
	
	public static void startActivity(Context context, String source, boolean fromCapture) {
		startActivity(context, source, UserProfileActivity.Tab.UPLOADED, fromCapture);
	}
	
	/**
	 * Builds intent for MyProfileActivity using, source, requestedTab to manage
	 * what activity started MyProfileActivity and to open desired tab.
	 * 
	 * @param context context to launch activity from
	 * @param source source activity launched from
	 * @param requestedTab Tab value
	 */
	public static void startActivity(Context context, String source, Tab requestedTab) {
		startActivity(context, source, requestedTab, false);
	}
	
	/**
	 * Builds intent for MyProfileActivity using, source, requestedTab to manage
	 * what activity started MyProfileActivity and to open desired tab.
	 * 
	 * Also provides fromCapture to manage flip animation.
	 * 
	 * @param context context to launch activity from
	 * @param source source activity launched from
	 * @param requestedTab Tab value
	 * @param fromCapture true to open MyProfileActivity with the flip animation
	 */
	public static void startActivity(Context context, String source, Tab requestedTab, boolean fromCapture) {
		context.startActivity(makeIntent(context, source, requestedTab, fromCapture));
	}
	
	public static Intent makeIntent(Context context, String source, boolean fromCapture) {
		return makeIntent(context, source, Tab.UPLOADED, fromCapture);
	}

	/**
	 * The username is read from Host when the intent is built, not when the activity starts.
	 * requested_tab is left out when null and stored as Tab.toString().
	 */
	public static Intent makeIntent(Context context, String source, Tab requestedTab, boolean fromCapture) {
		Intent i = new Intent(context, MyProfileActivity.class);
		i.putExtra("source", source);
		i.putExtra("username", Host.getInstance().getUsername());
		if (requestedTab != null) {
			i.putExtra("requested_tab", requestedTab.toString());
		}
		
		// NO_ANIMATION suppresses the system transition. The flip_animation extra tells the
		// activity to run its own flip instead.
		if (fromCapture) {
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.putExtra("flip_animation", true);
		}
		
		return i;
	}
	
	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected String getUsername() {
		return Host.getInstance().getUsername();
	}
	
	@Override
	public boolean isLocalProfileView() {
		return true;
	}
	
	@Override
	protected boolean isUsingBottomNav() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// nbNav comes from the superclass, so it is only usable after super.onCreate().
		nbNav.setBackButtonType(NavBar.ButtonType.NONE);
        nbNav.setForwardButtonType(NavBar.ButtonType.NONE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		inflateBottomNavOptions(menu);
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// update the intent to retain initialization extras
		setIntent(intent);
	}
	
	/**
	 * isLocalProfileView() always returns true here, so unless a subclass overrides it, back never
	 * finishes this activity.
	 */
	@Override
	public void onBackPressed() {
	    // on the local profile, back sends the task to the background
		if (isLocalProfileView()) {
		    moveTaskToBack(true);
		} else {
		    super.onBackPressed();
		}
	}
}
