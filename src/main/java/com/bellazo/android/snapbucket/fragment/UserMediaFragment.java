/*
 * Lists images tagged for a single user. The adapter opens only once a username is set and the
 * fragment is started or running. setUsername and onStart both go through openAdapter, which opens
 * the adapter when both conditions hold and closes it when the username is null. The page fetcher
 * reads the fragment's current username on every page request. The EmptyViewManager switches among
 * loading, error, login and a loaded-empty layout, and the empty layout depends on whether this is
 * the local user's own profile. refresh frees the user-tagged API disk data before refreshing the
 * adapter, and row clicks report media through the MediaRowListener.
 */
package com.bellazo.android.snapbucket.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.activity.lifecycle.LifecycleState;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.android.commons.cache.ThumbCache;
import com.bellazo.android.commons.data.PageFetcher;
import com.bellazo.android.commons.media.MediaUtil;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.datasource.EmptyViewManager;
import com.bellazo.android.snapbucket.datasource.MediaPageFetcher;
import com.bellazo.android.snapbucket.datasource.MediaRowData;
import com.bellazo.android.snapbucket.datasource.MediaSearchAdapter;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;
import com.bellazo.api.service.SearchStrategy;
import com.bellazo.api.service.UserTaggedMediaStrategy;
import com.bellazo.api.service.model.Media;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserMediaFragment extends BaseSnapbucketFragment implements CachedContentFragment{
	
	private static final Logger logger = LoggerFactory.getLogger(UserMediaFragment.class);
	/**
	 * The source tag sent with the tracking event in refresh.
	 */
	private static final String SOURCE = "user_media";

	private View root;
	private MediaSearchAdapter<MediaRowData> adapter;
	private ListView listView;
	private EmptyViewManager emptyViewMgr;
	private MediaRowListener mediaRowListener;
	/**
	 * The fetcher reads this for every page request. While it is null, openAdapter keeps the
	 * adapter closed.
	 */
	private String username;
	
	/**
	 * Selects which loaded-empty layout getLoadedEmptyViewId returns.
	 */
	private boolean localProfileView;
	
	public MediaRowListener getMediaRowListener() {
		return mediaRowListener;
	}
	
	public void setMediaRowListener(final MediaRowListener mediaSelectedListener) {
		this.mediaRowListener = mediaSelectedListener;
	}

	public String getUsername() {
		return username;
	}
	
	/**
	 * The adapter is created in onCreateView, so a null username must not be set before then:
	 * openAdapter would call close on a null adapter. A non-null name set early simply waits for
	 * onStart.
	 */
	public void setUsername(final String username) {
		this.username = username;
		
		// Open the adapter for the new username, or close it if there is none
		openAdapter();
	}

	/**
	 * Safe to call before or after the view exists. Before, onCreateView picks up the value when
	 * it builds the manager; after, the manager is told the new layout id directly.
	 */
	public void setLocalProfileView(final boolean localProfileView) {
		this.localProfileView = localProfileView;

		if (emptyViewMgr != null) {
			emptyViewMgr.setLoadedView(getLoadedEmptyViewId());
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		root = inflater.inflate(R.layout.user_media_fragment, container, false);

		listView = (ListView) root.findViewById(R.id.lv_media);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapter, final View view, final int arg2, final long id) {
				UserMediaFragment.this.onItemClick(view);
			}
		});


		// Unlike the popular list, this manager also receives the login layout and a loaded-empty
		// layout that depends on localProfileView.
		emptyViewMgr = new EmptyViewManager(listView, root, ListView.INVALID_POSITION,
											R.id.l_loading,
											R.id.l_loading_error,
											getLoadedEmptyViewId(),
											R.id.lc_login);

		// The adapter is created here but not opened. Opening waits for openAdapter, which needs
		// both a username and a started lifecycle.
		adapter = new UserTaggedMediaAdapter(getActivity(),
										new UserTaggedMediaPageFetcher(),
										CacheManager.getThumbCache(CacheManager.CacheContext.PUBLIC));
		listView.setAdapter(adapter);

		emptyViewMgr.syncAdapter();
		
		return root;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Opening depends on the lifecycle state; we
		// do not call open until we have a username
		openAdapter();
	}
	
	@Override
	public void onDestroyView() {
		// Closes regardless of username; the next onCreateView builds a new adapter.
		adapter.close();
		super.onDestroyView();
	}
	
	// CachedContentFragment
	
	@Override
	public void refresh() {
		// Refreshes and tracks only while the adapter is open, which openAdapter allows only when
		// a username is set and the fragment is started or running.
		if (adapter.isOpen()) {
			final SimpleAsyncTask refreshTask = new SimpleAsyncTask() {
				
				@Override
				protected void doInBackground() {
					// Frees the public user-tagged API service's disk resources before
					// onPostExecute refreshes the adapter.
					CacheManager.getUserTaggedApiService(CacheManager.CacheContext.PUBLIC)
								.freeDiskResources(false);
				}
				
				@Override
				protected void onPostExecute() {
					adapter.refresh();
				}
			};
			
			// The tracking call follows run() directly, rather than waiting for onPostExecute.
			refreshTask.run();
			
			// Track
			SnapbucketTracking.trackSourcedEvent("refresh", SOURCE);			
		}
	}

	// Menu

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		emptyViewMgr.debugCreateMenuItem(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The empty view manager's debug item is checked first; anything else falls through to the
		// superclass.
		boolean handled = emptyViewMgr.debugMenuItemSelected(item);

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	// Helpers

	private void openAdapter() {
		// Cases: with a username in the STARTED or RUNNING state, the adapter opens. With a
		// username in any other state, it is left as it is. With a null username, it is closed in
		// every state.
		if (username != null) {
			if (getLifecycleState() == LifecycleState.STARTED
					|| getLifecycleState() == LifecycleState.RUNNING) {
				adapter.open();
			}
		} else {
			adapter.close();
		}
	}

	protected void fireMediaSelected(final Media media) {
		if (mediaRowListener != null) {
			mediaRowListener.onMediaSelected(this, media);
		}
	}

	protected int getLoadedEmptyViewId() {
		// The user's own profile gets l_loaded_own; any other user gets l_loaded_other.
		return localProfileView ? R.id.l_loaded_own : R.id.l_loaded_other;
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
		// The tag is the MediaRowData stored in newView.
		final MediaRowData viewData = (MediaRowData)view.getTag();
		final Media media = viewData.data;

		// The guard avoids building the log string when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("onItemClick position: " + viewData.position + ", media uri: "
							+ (media == null ? "Not Availalbe" : media.getBrowseUrl()));
		}

		// Rows with no media produce no event.
		if (media != null) {
			fireMediaSelected(media);
		}
	}

	// Helper type
	
	private class UserTaggedMediaPageFetcher extends MediaPageFetcher<UserTaggedMediaStrategy> {

		private final Logger logger = LoggerFactory.getLogger(UserTaggedMediaPageFetcher.class);

		/**
		 * Non-static so it reads the fragment's current username for each page. It throws if there
		 * is none, and openAdapter opens the adapter only when a username is set.
		 */
		@Override
		protected UserTaggedMediaStrategy createStrategy(final int page, final Object pageStartId, final int pageSize) {

			if (username == null) {
				throw new IllegalStateException("No username");
			}
			
			final UserTaggedMediaStrategy strategy;
			// When logged in, the strategy also receives the current Host user; otherwise it gets
			// only the target username.
			if (Host.isLoggedIn()) {
				strategy = new UserTaggedMediaStrategy(Host.getInstance().getUser(), username, "Snapbucket");
			} else {
				strategy = new UserTaggedMediaStrategy(username, "Snapbucket");
			}

			strategy.setMediaType(SearchStrategy.MediaType.IMAGES);
			// Zero-based fetcher pages map to one-based strategy pages: page 2 requests page 3.
			strategy.setPage(page + 1);
			strategy.setPerPage(pageSize);

			return strategy;
		}

		@Override
		protected Logger getLogger() {
			return logger;
		}

		@Override
		protected int getTotalCount(final UserTaggedMediaStrategy strategy) {
			// Caps the total at 2000: 3500 becomes 2000, while 150 stays 150.
			return strategy.getTotalResults() <= 2000 ? strategy.getTotalResults() : 2000;
		}

		@Override
		protected List<Media> getResults(final UserTaggedMediaStrategy strategy) {
			// The result may be null. The log counts that as 0, and the list is returned
			// unchanged.
			final List<Media> media = strategy.getPrimaryMedia();

			if (logger.isDebugEnabled()) {
				logger.debug("UserTaggedMediaStrategy executed succesfuly. IN (offset: " + strategy.getOffset()
								+ ", page: " + strategy.getPage()
								+ ", perPage: " + strategy.getPerPage()
								+ ") OUT ("
								+ "totalCount: " + strategy.getTotalResults()
								+ ", totalPages: " + strategy.getTotalPages()
								+ ", primaryMediaCount: " + (media == null ? 0 : media.size())
								+ ")");
			}

			return media;
		}

		@Override
		protected ApiService getApiService() {
			return Host.getInstance()
		.getApiServiceFactory()
		.createCachedApiService(CacheManager.CacheContext.PUBLIC, CacheManager.CACHE_API_USER_TAGGED);
		}

	}

	/**
	 * A static class holds no fragment reference, so everything it needs is read from the context
	 * in the constructor.
	 */
	private static class UserTaggedMediaAdapter extends MediaSearchAdapter<MediaRowData> {

		private final static Logger logger = LoggerFactory.getLogger(UserTaggedMediaAdapter.class);

		private Rect thumbnailSize;
		private int rowDarkColor;
		private int rowLightColor;
		
		public UserTaggedMediaAdapter(final Context context,
									  final PageFetcher<Media> pageFetcher,
									  final ThumbCache thumbCache) {
			super(context, pageFetcher, thumbCache);
			
			// The thumbnail bounds start at 0,0 and take their width and height in pixels from
			// dimension resources.
			thumbnailSize = new Rect(0, 0,
							context.getResources().getDimensionPixelSize(R.dimen.media_list_thumbnail_width),
							context.getResources().getDimensionPixelSize(R.dimen.media_list_thumbnail_height));
			
			// Both row colors are resolved once here instead of on every render.
			rowDarkColor = context.getResources().getColor(R.color.list_row_dark);
			rowLightColor = context.getResources().getColor(R.color.list_row_light);
		}

		@Override
		protected Logger getLogger() {
			return logger;
		}

		@Override
		protected Rect getThumbnailSize() {
			return thumbnailSize;
		}

		@Override
		protected View newView(final Context context, final ViewGroup parent, final int position) {
			final View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
												.inflate(R.layout.user_media_fragment_row, parent, false);

			// A view holder: the child views are looked up once, and the holder is stored as the
			// tag, which onItemClick later reads.
			final MediaRowData viewData = new MediaRowData();
			viewData.vContainer = view.findViewById(R.id.rl_root);
			viewData.ivThumb = (ImageView)view.findViewById(R.id.iv_thumb);
			viewData.tvTitle = (TextView)view.findViewById(R.id.tv_title);
			viewData.tvWhen = (TextView)view.findViewById(R.id.tv_when);

			view.setTag(viewData);
			return view;
		}

		@Override
		protected void renderCommon(final MediaRowData viewData) {
			// Rows alternate colors: even positions (0, 2, 4) get the dark color and odd positions
			// the light one.
			viewData.vContainer.setBackgroundColor(viewData.position % 2 == 0 ? rowDarkColor : rowLightColor);
		}
		
		@Override
		protected void renderData(final MediaRowData viewData) {
			// handleThumbnail is inherited from MediaSearchAdapter; the title and age text come
			// from MediaUtil.
			handleThumbnail(viewData);

			final Media media = viewData.data;
			viewData.tvTitle.setText(MediaUtil.getMediaTitle(media));
			viewData.tvWhen.setText(MediaUtil.getMediaAge(media));
		}

		@Override
		protected void renderLoadFailure(final MediaRowData viewData) {
			// The failure and loading states reuse the same placeholder image and differ only in
			// their title text.
			viewData.ivThumb.setImageResource(R.drawable.snap_image_loading);
			viewData.tvTitle.setText("Failed to load!");
		}

		@Override
		protected void renderLoading(final MediaRowData viewData) {
			viewData.ivThumb.setImageResource(R.drawable.snap_image_loading);
			viewData.tvTitle.setText("Loading...");
		}

	}
}
