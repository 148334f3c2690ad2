/*
 * Shows a fixed, non-clickable list made of one header view followed by achievement category
 * views. All of the views are built once, when the adapter is created, and handed back as they
 * are. A private media-store thumbnail cache is obtained with the view and cleared when the
 * fragment is destroyed.
 */
package com.bellazo.android.snapbucket.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.android.commons.cache.MediaStoreThumbCache;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.widget.AchievementCategory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AchievementsFragment extends BaseSnapbucketFragment {

    private static final Logger logger = LoggerFactory.getLogger(AchievementsFragment.class);

    private AchievementsAdapter adapter;
    private ListView listView;
    private MediaStoreThumbCache thumbCache;
    private View root;

    // Overriden super class stuff
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // root is inflated without being attached, and the same view is returned here and by
        // getRoot.
        root = inflater.inflate(R.layout.achievements_fragment, container, false);
        adapter = new AchievementsAdapter();
        listView = (ListView)findViewById(R.id.lv_achievements);
        listView.setAdapter(adapter);
        // The thumbnail cache is taken in the PRIVATE cache context and released in onDestroy.
        thumbCache = CacheManager.getMediaStoreThumbCache(CacheManager.CacheContext.PRIVATE);
        return root;
    }

    @Override
    public void onDestroy() {
        // The cache is cleared and its reference dropped before super.onDestroy runs.
        thumbCache.clearCache();
        thumbCache = null;
        super.onDestroy();
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected View getRoot() {
        return root;
    }

    /**
     * Holds every row view up front. Position 0 is the header, and the category views follow in
     * the order buildList returns them.
     */
    private class AchievementsAdapter extends BaseAdapter {
         private List<View> views = new ArrayList<View>();

        public AchievementsAdapter() {
            // Add fragments header
            View header = LayoutInflater.from(getActivity()).inflate(R.layout.achievements_fragment_header, null, false);
            views.add(header);
            // Add achievement categories.
            views.addAll(AchievementCategory.buildList(getActivity()));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object getItem(int position) {
            return views.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the row view's own view id.
            return ((View) getItem(position)).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored and the prebuilt view is returned, so rows are never recycled
            // or rebound.
            return views.get(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Together with isEnabled returning false, this makes every row, header included,
            // unselectable and unclickable.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
