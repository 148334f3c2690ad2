package com.bellazo.android.snapbucket.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TabHost;

import com.bellazo.android.snapbucket.R;

/**
 * A screen whose layout holds a TabHost (android.R.id.tabhost) and a container for the tab
 * fragments (R.id.realtabcontent). The tabs are set up once the subclass's onCreate has set the
 * content view, and onTabsCreated() follows the first onResume.
 */
public abstract class TabFragmentActivity extends BaseSnapbucketFragmentActivity {

    private static final String STATE_CURRENT_TAB = "tab";

    protected TabHost tabHost;
    protected TabManager tabManager;

    private boolean tabsCreatedNotified;

    /**
     * Adds the screen's tabs through tabManager.addTab(..).
     */
    protected abstract void addTabs(TabHost tabHost, TabManager tabManager);

    /**
     * Called once, after the first onResume of the subclass.
     */
    protected void onTabsCreated() {
    }

    /**
     * Called when the tab manager instantiates the fragment of a tab, before it is attached.
     */
    protected void onTabFragmentCreated(String tabTag, Fragment fragment) {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        tabManager = new TabManager(this, tabHost, R.id.realtabcontent);
        addTabs(tabHost, tabManager);
        // Not every TabHost reports the first tab it adds; this makes sure the current tab's
        // fragment exists (a no-op when it was reported).
        tabManager.onTabChanged(tabHost.getCurrentTabTag());

        if (savedInstanceState != null) {
            tabHost.setCurrentTabByTag(savedInstanceState.getString(STATE_CURRENT_TAB));
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!tabsCreatedNotified) {
            tabsCreatedNotified = true;
            onTabsCreated();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT_TAB, tabHost.getCurrentTabTag());
    }
}
