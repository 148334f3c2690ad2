/*
 * Extends a shared About screen with app-specific link handling and a hidden page. trapUrl
 * overrides the base hook: the two event strings registered in onCreate are intercepted and turned
 * into ACTION_VIEW intents for the terms and privacy pages. An inner EasterEgg counts hardware
 * menu-key presses. The options menu, which holds one lock-icon item, is only offered once ten
 * presses are counted. Choosing that item logs a tracking event and loads a bundled asset page
 * into the inherited web view.
 */
package com.bellazo.android.snapbucket.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutActivity extends com.bellazo.android.commons.activity.misc.AboutActivity {

    /**
     * Starts this screen from any Context with an explicit intent.
     */
    public static void startActivity(Context context) {
        Intent i = new Intent(context, AboutActivity.class);
        context.startActivity(i);
    }

    protected static final String EVENT_TERMS = "event:terms";
    private static final String URL_TERMS = "http://m.bellazo.com/app/terms";

    protected static final String EVENT_PRIVACY = "event:privacy";
    private static final String URL_PRIVACY = "http://m.bellazo.com/app/privacy";

    private static final Logger logger = LoggerFactory.getLogger(AboutActivity.class);

    private Set<String> traps = new HashSet<String>();
    private EasterEgg easterEgg = new EasterEgg();

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        traps.add(EVENT_TERMS);
        traps.add(EVENT_PRIVACY);
        // The count starts at zero each time the activity is created, since it is not saved
        // anywhere.
        easterEgg.reset();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private static final int EE_MENU = 13371337;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning unlocked() means the menu and its single item only appear once the menu key
        // has been pressed at least ten times; the item has an empty title and shows just the
        // icon.
        menu.add(0, EE_MENU, 0, "").setIcon(android.R.drawable.ic_lock_lock);
        return easterEgg.unlocked();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean superCall = true;
        switch (item.getItemId()) {
        case EE_MENU:
            easterEgg.onClicked();
            superCall = false;
            break;
        }
        // The easter-egg item is consumed here, and any other item goes to the base class.
        return superCall ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Every press is counted, whether or not a menu opens, and the key is still passed on
            // to super.
            easterEgg.menuClicked();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean trapUrl(String urlStr) {
        boolean trapped = false;
        // Only the exact event strings are trapped; anything else returns false so the base class
        // handles it.
        if (traps.contains(urlStr)) {
            onTrappedUrl(urlStr);
            trapped = true;
        }
        return trapped;
    }

    protected void onTrappedUrl(String url) {
        if (EVENT_TERMS.equals(url)) {
            openUrl(URL_TERMS);
        }
        else if (EVENT_PRIVACY.equals(url)) {
            openUrl(URL_PRIVACY);
        }
    }

    protected void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        i.setData(uri);
        startActivity(i);
    }

    private class EasterEgg {
        private int threshold = 10;
        private int menuClickCount;

        public void menuClicked() {
            // The check runs before the increment, so the found event fires on the eleventh press
            // (count 10 on entry) and only then, because the count only grows.
            if (menuClickCount == threshold) {
                Map<String, String> attrs = new HashMap<String, String>();
                attrs.put("name", "found");
                SnapbucketTracking.event("easter_egg_about_devs", attrs);
            }
            menuClickCount++;
        }

        public void reset() {
            menuClickCount = 0;
        }

        public void onClicked() {
            Map<String, String> attrs = new HashMap<String, String>();
            attrs.put("name", "opened");
            SnapbucketTracking.event("easter_egg_about_devs", attrs);
            // webView and getAssetUrl are inherited from the base About activity.
            webView.loadUrl(getEasterEggUrl());
        }

        public boolean unlocked() {
            return menuClickCount >= threshold;
        }

        private String getEasterEggUrl() {
            return getAssetUrl("easter_egg.html");
        }
    }
}
