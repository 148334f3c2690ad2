/*
 * Shows an activity stream in a list and turns row taps, username taps and notice-button taps into
 * CommunityFragmentListener callbacks. The adapter gets its pages from an
 * ActivityStreamPageFetcher. It is opened in onStart only when a user is logged in, and closed on
 * logout and in onDestroy. refresh first frees the activity-stream disk cache and then refreshes
 * the adapter. EmptyViewManager chooses which of the list, loading, error, explore-popular and
 * login views is shown, and contributes a debug menu item. Callbacks are skipped while no listener
 * is set.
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
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.datasource.ActivityStreamAdapter;
import com.bellazo.android.snapbucket.datasource.ActivityStreamPageFetcher;
import com.bellazo.android.snapbucket.datasource.ActivityStreamRowData;
import com.bellazo.android.snapbucket.datasource.EmptyViewManager;
import com.bellazo.android.snapbucket.widget.NoticeControl;
import com.bellazo.api.service.model.Activity;
import com.bellazo.api.service.model.Media;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityFragment extends BaseSnapbucketFragment 
                                    implements CachedContentFragment, AdapterView.OnItemClickListener {

    //CONSTANTS
	public static final String SOURCE = "activity";
    private static final Logger logger = LoggerFactory.getLogger(ActivityFragment.class);

    private ActivityStreamAdapter adapter;
    private EmptyViewManager emptyViewMgr;
    private ListView listView;
    private View root;
    /**
     * This may stay null, and every forward checks it first.
     */
    private CommunityFragmentListener communityFragmentListener;

	public void setCommunityFragmentListener(
			CommunityFragmentListener communityFragmentListener) {
		this.communityFragmentListener = communityFragmentListener;
	}

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected View getRoot() {
        return root;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView");
        // Without this, onCreateOptionsMenu below is never called, so the debug menu item would
        // not appear.
        setHasOptionsMenu(true);

        root = inflater.inflate(R.layout.activity_fragment, container, false);

        adapter = new ActivityFragmentAdapter(getActivity(), new ActivityStreamPageFetcher());
        listView = (ListView) root.findViewById(R.id.lv_activities);
        emptyViewMgr = new EmptyViewManager(listView, root, R.id.nc_explore_popular, R.id.l_loading,
                                            R.id.l_loading_error, R.id.nc_explore_popular, R.id.lc_login);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // syncAdapter runs after the list has its adapter and click listener.
        emptyViewMgr.syncAdapter();

        NoticeControl ncExplorePopular = (NoticeControl) root.findViewById(R.id.nc_explore_popular);
        // The explore-popular notice button forwards to onPopularClick on the listener.
        ncExplorePopular.getNoticeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firePopularClick();
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A logged-in user opens the adapter only if it is not already open, so returning to the
        // fragment does not reopen it. A logged-out user always closes it.
        if (Host.isLoggedIn() && !adapter.isOpen()) {
            adapter.open();
        }
        else if (!Host.isLoggedIn()) {
            adapter.close();
        }
    }

    @Override
    public void onDestroy() {
        // The adapter is closed before super.onDestroy.
        adapter.close();
        super.onDestroy();
    }

	@Override
	public void refresh() {
		// When the adapter is closed, for example while logged out, refresh does nothing.
		if (adapter.isOpen()) {
			// Freeing the disk cache of the "Default" activity-stream service in the background
			// comes before the adapter refresh in onPostExecute, so the refresh runs after the
			// cache has been emptied.
			SimpleAsyncTask refreshTask = new SimpleAsyncTask() {
				
				@Override
				protected void doInBackground() {
					logger.debug("refreshTask: Clearing cache");
					CacheManager.getActivitySteamApiService(CacheManager.CacheContext.PRIVATE, 
							"Default").freeDiskResources(false);
				}
				
				@Override
				protected void onPostExecute() {
					logger.debug("refreshTask: Refreshing adapter");
					ActivityFragment.this.adapter.refresh();
				}
			};
			refreshTask.run();
		}
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        emptyViewMgr.debugCreateMenuItem(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The EmptyViewManager debug item gets the first chance at the selection, and the
        // superclass handles anything it does not claim.
        boolean handled = emptyViewMgr.debugMenuItemSelected(item);
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // Misc helper methods
    private void firePopularClick() {
    	if (communityFragmentListener != null) {
    		communityFragmentListener.onPopularClick();
    	}
    }

    // Classes
    private class ActivityFragmentAdapter extends ActivityStreamAdapter {
        /**
         * Adapter for the activity stream that sends username taps inside a row to the fragment's
         * listener.
         */
        public ActivityFragmentAdapter(Context context, ActivityStreamPageFetcher pageFetcher) {
            super(context, pageFetcher);
        }

        @Override
        public void onUsernameClick(String username) {
        	if (communityFragmentListener != null) {
        		// The fragment itself is passed as the source of the click.
        		communityFragmentListener.onUsernameClick(ActivityFragment.this, username);
        	}
        }

    }

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position,
			long id) {
    	if (communityFragmentListener != null) {
			// The row's tag holds its ActivityStreamRowData, and the cast assumes the adapter
			// always sets that tag.
			ActivityStreamRowData rowData = (ActivityStreamRowData)view.getTag();
			// Special case... if we're a follow activity, show user profile
			if (rowData.data.getType() == Activity.Type.FOLLOW) {
				// For a FOLLOW row, the profile shown is the other user in the pair. If user A
				// follows user B, a viewer who is A sees B, a viewer who is B sees A, and any
				// third viewer sees A, the actor.
				Activity.ActivityItem<?> actor = rowData.data.getActor();
				Activity.ActivityItem<?> targetUser = rowData.data.getTargetOwner();
				String activeUsername = Host.getInstance().getUsername();
				String usernameForClick;
				// The active username must be non-null here, because equals is called on it.
				if (activeUsername.equals(actor.getUsername())) {
					// Show the other user
					usernameForClick = targetUser.getUsername();
				}
				else if (activeUsername.equals(targetUser.getUsername())) {
					usernameForClick = actor.getUsername();
				}
				else {
					usernameForClick = actor.getUsername();
				}
				communityFragmentListener.onUsernameClick(this, usernameForClick);
			}
			else {
				Activity.ActivityItem object;
				// An UPLOAD row opens its object. Every other type opens its target.
				if (rowData.data.getType() == Activity.Type.UPLOAD) {
					object = rowData.data.getObject();
				}
				else {
					object = rowData.data.getTarget();
				}
				// A Media is built from the item's browse URL, title, media URL and username, then
				// passed on with SOURCE.
				Media media = new Media();
				media.setBrowseUrl(object.getBrowseUrl());
				media.setTitle(object.getTitle());
				media.setUrl(object.getMediaUrl());
				media.setUsername(object.getUsername());
				communityFragmentListener.onMediaSelected(SOURCE, media);
			}
    	}
	}
}
