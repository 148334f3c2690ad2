package com.bellazo.android.snapbucket.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

/**
 * Switches the fragment shown in a container as the TabHost's tab changes. The TabHost's own
 * content is an empty view for each tab; the fragment of a tab is created the first time the tab
 * is shown and detached, not destroyed, when another tab is chosen. No fragments come back from
 * saved state (BaseSnapbucketFragmentActivity drops them), so every tab starts without one.
 */
public class TabManager implements TabHost.OnTabChangeListener {

    private final TabFragmentActivity activity;
    private final TabHost tabHost;
    private final int containerId;
    private final Map<String, TabInfo> tabs = new HashMap<String, TabInfo>();
    private TabInfo lastTab;

    private static final class TabInfo {
        private final String tag;
        private final Class<? extends Fragment> clazz;
        private final Bundle args;
        private Fragment fragment;

        TabInfo(String tag, Class<? extends Fragment> clazz, Bundle args) {
            this.tag = tag;
            this.clazz = clazz;
            this.args = args;
        }
    }

    private static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context context;

        DummyTabFactory(Context context) {
            this.context = context;
        }

        public View createTabContent(String tag) {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public TabManager(TabFragmentActivity activity, TabHost tabHost, int containerId) {
        this.activity = activity;
        this.tabHost = tabHost;
        this.containerId = containerId;
        tabHost.setOnTabChangedListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<? extends Fragment> clazz, Bundle args) {
        tabSpec.setContent(new DummyTabFactory(activity));
        String tag = tabSpec.getTag();
        TabInfo info = new TabInfo(tag, clazz, args);
        tabs.put(tag, info);
        // The first tab added becomes current here, which calls onTabChanged.
        tabHost.addTab(tabSpec);
    }

    /**
     * The fragment of the tab, or null while the tab has not been shown.
     */
    public Fragment getTabFragment(String tag) {
        TabInfo info = tabs.get(tag);
        return info == null ? null : info.fragment;
    }

    public void onTabChanged(String tabId) {
        TabInfo newTab = tabs.get(tabId);
        if (lastTab != newTab) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            if (lastTab != null && lastTab.fragment != null) {
                ft.detach(lastTab.fragment);
            }
            if (newTab != null) {
                if (newTab.fragment == null) {
                    newTab.fragment = Fragment.instantiate(activity, newTab.clazz.getName(), newTab.args);
                    activity.onTabFragmentCreated(newTab.tag, newTab.fragment);
                    ft.add(containerId, newTab.fragment, newTab.tag);
                } else {
                    ft.attach(newTab.fragment);
                }
            }
            lastTab = newTab;
            ft.commit();
            activity.getSupportFragmentManager().executePendingTransactions();
        }
    }
}
