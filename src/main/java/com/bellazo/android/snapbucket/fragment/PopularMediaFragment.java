/*
 * Shows a paged list of public image search results for one fixed term. Row taps and username taps
 * become events on a CommunityFragmentListener. onCreateView connects the ListView to a
 * PopularSearchAdapter, which gets pages from PopularSearchPageFetcher and thumbnails from the
 * public thumb cache. It also attaches an EmptyViewManager for the loading and error layouts and
 * opens the adapter, which onDestroyView closes again. refresh frees the search API service's disk
 * data in a SimpleAsyncTask and then refreshes the adapter.
 */
package com.bellazo.android.snapbucket.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.android.commons.cache.ThumbCache;
import com.bellazo.android.commons.data.PageFetcher;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.datasource.DetailedMediaRowData;
import com.bellazo.android.snapbucket.datasource.DetailedMediaSearchAdapter;
import com.bellazo.android.snapbucket.datasource.EmptyViewManager;
import com.bellazo.android.snapbucket.datasource.MediaPageFetcher;
import com.bellazo.api.service.SearchStrategy;
import com.bellazo.api.service.model.Media;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopularMediaFragment extends BaseSnapbucketFragment implements CachedContentFragment {

    private static final Logger logger   = LoggerFactory.getLogger(PopularMediaFragment.class);

    public static final String SOURCE = "popular";

    private View root;
    private DetailedMediaSearchAdapter<DetailedMediaRowData> adapter;
    private ListView listView;
    private EmptyViewManager emptyViewMgr;
    /**
     * Optional; both fire methods skip it when it is null.
     */
    private CommunityFragmentListener communityFragmentListener;

    public CommunityFragmentListener getCommunityFragmentListener() {
        return communityFragmentListener;
    }

    public void setCommunityFragmentListener(final CommunityFragmentListener media) {
        this.communityFragmentListener = media;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Enabling the menu here lets onCreateOptionsMenu add the empty view manager's debug item.
        setHasOptionsMenu(true);

        root = inflater.inflate(R.layout.popular_media_fragment, container, false);
        listView = (ListView)root.findViewById(R.id.lv_media);

        // Position and id are ignored; the clicked row is identified through its view's tag.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> adapter, final View view, final int arg2, final long id) {
                PopularMediaFragment.this.onItemClick(view);
            }
        });

        // Only the loading and loading-error layout ids are given here. The other slots receive 0,
        // where the user media screen passes its list position constant, loaded-empty layout and
        // login layout.
        emptyViewMgr = new EmptyViewManager(listView, root, 0,
                                            R.id.l_loading,
                                            R.id.l_loading_error,
                                            0,
                                            0);

        // Thumbnails come from the PUBLIC cache context, the same context the fetcher and refresh
        // use.
        adapter = new PopularSearchAdapter(getActivity(),
                                           new PopularSearchPageFetcher(),
                                           CacheManager.getThumbCache(CacheManager.CacheContext.PUBLIC));
        listView.setAdapter(adapter);

        // syncAdapter runs after setAdapter so the manager sees the attached adapter. The adapter
        // is then opened and stays open until onDestroyView.
        emptyViewMgr.syncAdapter();
        adapter.open();

        return root;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the open in onCreateView, so each new view hierarchy gets its own freshly
        // opened adapter.
        adapter.close();
        super.onDestroyView();
    }

    @Override
    public void refresh() {
        // Does nothing while the adapter is closed, for example after onDestroyView.
        if (adapter.isOpen()) {
            final SimpleAsyncTask refreshTask = new SimpleAsyncTask() {

                @Override
                protected void doInBackground() {
                    logger.debug("refreshTask: Clearing cache");
                    // The disk data is freed in doInBackground, and the adapter is refreshed only
                    // in onPostExecute, so the refresh always comes after the clearing.
                    CacheManager.getSearchApiService(CacheManager.CacheContext.PUBLIC)
                                .freeDiskResources(false);
                }

                @Override
                protected void onPostExecute() {
                    logger.debug("refreshTask: Refreshing adapter");
                    adapter.refresh();
                }
            };

            refreshTask.run();
        }
    }

    // Menu

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Adds the manager's debug item before the superclass contributes its items.
        emptyViewMgr.debugCreateMenuItem(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The empty view manager gets the first chance at the item; the superclass sees it only if
        // the manager did not handle it.
        boolean handled = emptyViewMgr.debugMenuItemSelected(item);

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // Event firing

    protected void fireMediaSelected(final Media media) {
        if (communityFragmentListener != null) {
            communityFragmentListener.onMediaSelected(this, media);
        }
    }

    protected void fireUsernameClick(final String username) {
        if (communityFragmentListener != null) {
            communityFragmentListener.onUsernameClick(this, username);
        }
    }

    // BaseSnapbucketFragment Overrides

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected View getRoot() {
        return root;
    }

    // Event Handlers

    private void onItemClick(final View view) {
        // The row view's tag is cast to DetailedMediaRowData, and its data field supplies the
        // media.
        final DetailedMediaRowData viewData = (DetailedMediaRowData)view.getTag();
        final Media media = viewData.data;

                // Rows that carry no media produce no event.
                if (media != null) {
                    fireMediaSelected(media);
                }
    }

    private void onUsernameClick(final String username) {
        // Reached from the adapter's username click listener, since that inner adapter class can
        // call the fragment's private method.
        fireUsernameClick(username);
    }

    // Helper types

    private static class PopularSearchPageFetcher extends MediaPageFetcher<SearchStrategy> {

        private static final Logger logger = LoggerFactory.getLogger(PopularSearchPageFetcher.class);

        @Override
        protected SearchStrategy createStrategy(final int page, final Object pageStartId, final int pageSize) {
            // Every page uses the same fixed term and asks for images only.
            final SearchStrategy strategy = new SearchStrategy();
            strategy.setTerm("Snapbucket");
            strategy.setMediaType(SearchStrategy.MediaType.IMAGES);
            // Fetcher pages are zero-based and strategy pages are one-based: fetcher page 0
            // requests page 1, and page 4 requests page 5.
            strategy.setPage(page + 1);
            strategy.setPerPage(pageSize);

            return strategy;
        }

        @Override
        protected ApiService getApiService() {
            // Each call asks the factory for a cached API service keyed by the PUBLIC context and
            // the search API cache name.
            return Host.getInstance()
                .getApiServiceFactory()
                .createCachedApiService(CacheManager.CacheContext.PUBLIC, CacheManager.CACHE_API_SEARCH);
        }

        @Override
        protected Logger getLogger() {
            return logger;
        }

        @Override
        protected List<Media> getResults(final SearchStrategy strategy) {
            return strategy.getPrimaryMedia();
        }

        @Override
        protected int getTotalCount(final SearchStrategy strategy) {
            // Caps the reported total at 1000: a total of 2500 is reported as 1000, while 300
            // stays 300.
            return strategy.getTotalResults() <= 1000 ? strategy.getTotalResults() : 1000;
        }


    }

    /**
     * A non-static inner class, so its username listener can reach the enclosing fragment's
     * onUsernameClick.
     */
    private class PopularSearchAdapter extends DetailedMediaSearchAdapter<DetailedMediaRowData> {

        private final Logger logger = LoggerFactory.getLogger(PopularSearchAdapter.class);


        public PopularSearchAdapter(final Context context,
                                    final PageFetcher<Media> pageFetcher, final ThumbCache thumbCache) {
            super(context, pageFetcher, thumbCache);
        }

        @Override
        protected View.OnClickListener createUsernameClickListener() {
            return new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    // Reads the clicked view's tag as the row data and forwards the username of
                    // its media.
                    final DetailedMediaRowData viewData = (DetailedMediaRowData)view.getTag();
                    onUsernameClick(viewData.data.getUsername());
                }
            };
        }

        @Override
        protected DetailedMediaRowData createRowData() {
            // Each row gets a new, plain DetailedMediaRowData holder.
            return new DetailedMediaRowData();
        }

        @Override
        protected Logger getLogger() {
            return logger;
        }

    }
}
