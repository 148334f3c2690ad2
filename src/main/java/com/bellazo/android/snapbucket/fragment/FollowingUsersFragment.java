/*
 * Lists the users the logged-in user follows, each with a profile picture and username, and sends
 * row taps to a CommunityFragmentListener as username clicks. The adapter is opened in onStart
 * when logged in and closed on logout and in onDestroyView. The find-and-follow notice is visible
 * only while logged in. A normal tap on that notice starts FindAndFollowActivity. Holding it for
 * at least ten seconds instead opens a prompt that jumps to the profile of any typed username.
 * EmptyViewManager switches between the loading, error, loaded and login views.
 */
package com.bellazo.android.snapbucket.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.android.commons.cache.ImageSource;
import com.bellazo.android.commons.data.PageFetcher;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.activity.FindAndFollowActivity;
import com.bellazo.android.snapbucket.activity.UserProfileActivity;
import com.bellazo.android.snapbucket.datasource.BaseRowData;
import com.bellazo.android.snapbucket.datasource.EmptyViewManager;
import com.bellazo.android.snapbucket.datasource.PagedDataAdapter;
import com.bellazo.android.snapbucket.datasource.StrategyPageFetcher;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;
import com.bellazo.android.snapbucket.widget.NoticeControl;
import com.bellazo.api.service.UserFollowingStrategy;
import com.bellazo.api.service.model.Subscription;
import com.bellazo.api.service.model.User;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FollowingUsersFragment extends BaseSnapbucketFragment implements CachedContentFragment {

	// CONSTANTS
	public static final String SOURCE = "following";
	private static final Logger logger = LoggerFactory
			.getLogger(FollowingUsersFragment.class);
	/**
	 * Dialog id passed to showDialogFragment and matched in onCreateDialogFragment.
	 */
	private static final int DIALOG_USERNAME_PROMPT = 1;

	// Local vars
	private FollowingUsersAdapter adapter;
	private EmptyViewManager emptyViewMgr;
	private ListView lvUsers;
	private View root;
	private CommunityFragmentListener communityFragmentListener;
	private NoticeControl ncFindAndFollow;
	/**
	 * Time in milliseconds of the last ACTION_DOWN on the notice button, or -1 when no press is
	 * being timed.
	 */
	private long findTimer = 0l;

	public void setCommunityFragmentListener(
			CommunityFragmentListener communityFragmentListener) {
		this.communityFragmentListener = communityFragmentListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		root = inflater.inflate(R.layout.following_users_fragment, container,
				false);

		// Hook up users list view
		lvUsers = (ListView) root.findViewById(R.id.lv_users);
		ncFindAndFollow = (NoticeControl) root
				.findViewById(R.id.nc_find_and_follow);
		// This button has both a click and a touch listener. The touch listener runs first, and
		// its return value decides whether the click still happens.
		ncFindAndFollow.getNoticeButton().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FindAndFollowActivity.startActivityForResult(
								getActivity(), SOURCE);
					}
				});
		ncFindAndFollow.getNoticeButton().setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return onUsernamePromptInvoked(v, event);
					}
				});
		// The tapped row view is passed on, and its tag identifies the user.
		lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> source, View selectedView,
					int position, long id) {
				FollowingUsersFragment.this.onItemClick(selectedView);
			}
		});

		// Hook up empty view manager
		emptyViewMgr = new EmptyViewManager(lvUsers, root, 0,
				R.id.l_loading, R.id.l_loading_error, R.id.l_loaded,
				R.id.lc_login);

		// Finish up and sync
		FollowingUsersPageFetcher fetcher = new FollowingUsersPageFetcher();
		// A new adapter is built on each onCreateView, using the shared profile-picture cache for
		// images.
		adapter = new FollowingUsersAdapter(getActivity(), fetcher,
				CacheManager.getProfilePicCache());
		lvUsers.setAdapter(adapter);
		emptyViewMgr.syncAdapter();

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Same rule as the activity list: open when logged in and not yet open, close when logged
		// out.
		if (Host.isLoggedIn() && !adapter.isOpen()) {
			adapter.open();
		} else if (!Host.isLoggedIn()) {
			adapter.close();
		}

		// The find-and-follow notice is shown only to a logged-in user, and it is checked again on
		// every onStart.
		if (Host.isLoggedIn()) {
			ncFindAndFollow.setVisibility(View.VISIBLE);
		} else {
			ncFindAndFollow.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resetting here stops a press that began before the fragment paused from counting toward
		// the ten-second hold when its ACTION_UP arrives after resuming.
		findTimer = -1;
	}

	@Override
	public void onDestroyView() {
		// Each view gets its own adapter, so the adapter is closed together with the view it
		// belongs to.
		adapter.close();
		super.onDestroyView();
	}

	@Override
	public void refresh() {
		// When the adapter is closed, refresh does nothing.
		if (adapter.isOpen()) {
			adapter.refresh();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		emptyViewMgr.debugCreateMenuItem(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected DialogFragment onCreateDialogFragment(int id, Bundle arguments) {
        DialogFragment dialog;
        switch (id) {
        // The username prompt records a tracking event and can be cancelled. Every other id falls
        // through to the superclass.
        case DIALOG_USERNAME_PROMPT:
        	SnapbucketTracking.event("easter_egg_username_jump");
        	dialog = this.createUserPromptDialog();
        	dialog.setCancelable(true);
            break;
        default:
            dialog = super.onCreateDialogFragment(id, arguments);
            break;
        }
        return dialog;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = emptyViewMgr.debugMenuItemSelected(item);
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	// Misc helper methods
	protected void firePopularClick() {
		if (communityFragmentListener != null) {
			communityFragmentListener.onPopularClick();
		}
	}

	protected void fireUsernameClick(String username) {
		if (communityFragmentListener != null) {
			communityFragmentListener.onUsernameClick(this, username);
		}
	}
	
	/**
	 * The tag set in newView holds the row's Subscription, and the followed user's username is
	 * reported.
	 */
	private void onItemClick(View selectedView) {
		FollowingUsersRowData viewData = (FollowingUsersRowData) selectedView
				.getTag();
		fireUsernameClick(viewData.data.getUser().getUsername());
	}

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected View getRoot() {
        return root;
    }
    
    // Dialog box stuff
    private boolean onUsernamePromptInvoked(View v, MotionEvent event) {
    	boolean handled = false;
    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		findTimer = System.currentTimeMillis();
    	}
    	else if (event.getAction() == MotionEvent.ACTION_UP) {
    		if (findTimer != -1 
    				&& (System.currentTimeMillis() - findTimer >= 10000)) {
    			showDialogFragment(DIALOG_USERNAME_PROMPT);
    			// We handled it!
    			handled = true;
    		}
    		findTimer = -1;
    	}
    	return handled;
    }
    
    /**
     * Builds an alert dialog with one text field. Pressing Ok with any non-empty text opens
     * UserProfileActivity for that username with SOURCE.
     */
    private DialogFragment createUserPromptDialog() {
    	DialogFragment dialog = new DialogFragment() {
			
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
		        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		        alert.setTitle("Username?");

		        // Set an EditText view to get user input 
		        final EditText input = new EditText(getActivity());
		        alert.setView(input);
 
		        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		          String value = input.getText().toString();
		      	  // StringUtils.isEmpty rejects only null and "", so a username made only of
		      	  // spaces still goes through.
		      	  if (!StringUtils.isEmpty(value)) {
		      		UserProfileActivity.startActivity(getActivity(), SOURCE, value);
		      	  }
		          }
		        });

		        return alert.create();
			}
    	};
    	return dialog;
    }

	// Private classes
	private static class FollowingUsersRowData extends BaseRowData<Subscription> {
		
		public ImageView ivProfile;
		public TextView tvUsername;
		public View vContainer;
		
	}
	
	/**
	 * createStrategy ignores page, entryStartId and pageSize and always queries the current host
	 * user's followed people. The total count is the size of that same result list.
	 */
	private class FollowingUsersPageFetcher extends StrategyPageFetcher<Subscription, UserFollowingStrategy> {
		
        private final Logger logger = LoggerFactory.getLogger(FollowingUsersPageFetcher.class);

		@Override
		protected UserFollowingStrategy createStrategy(int page,
				Object entryStartId, int pageSize) {
			return new UserFollowingStrategy(Host.getInstance().getUser());
		}

		@Override
		protected Logger getLogger() {
			return logger;
		}

		@Override
		protected List<Subscription> getResults(
				UserFollowingStrategy strategy) {
			return strategy.getPeople();
		}

		@Override
		protected int getTotalCount(UserFollowingStrategy strategy) {
			return strategy.getPeople().size();
		}
		
	}
	
	/**
	 * Static, so the adapter keeps no reference to the fragment; it gets everything it needs
	 * through its constructor.
	 */
	private static class FollowingUsersAdapter extends
			PagedDataAdapter<Subscription, FollowingUsersRowData> {

		private static final Logger logger = LoggerFactory
				.getLogger(FollowingUsersAdapter.class);

		private ImageSource<String> profileImageSource;
		private LayoutInflater inflater;
		private int rowDarkColor;
		private int rowLightColor;

		public FollowingUsersAdapter(Context context,
				PageFetcher<Subscription> fetcher, ImageSource<String> profileImageSource) {
			super(context, fetcher);
			this.profileImageSource = profileImageSource;
			// The inflater and both row colours are resolved once here rather than for every row.
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowDarkColor = context.getResources().getColor(
					R.color.list_row_dark);
			rowLightColor = context.getResources().getColor(
					R.color.list_row_light);
		}

		@Override
		protected Logger getLogger() {
			return logger;
		}

		@Override
		protected View newView(Context context, ViewGroup parent, int position) {
			View view = inflater.inflate(
					R.layout.following_users_fragment_row, parent, false);
			FollowingUsersRowData rowData = new FollowingUsersRowData();
			rowData.vContainer = view.findViewById(R.id.rl_root);
			rowData.ivProfile = (ImageView) view.findViewById(R.id.iv_profile);
			rowData.tvUsername = (TextView) view.findViewById(R.id.tv_username);
			view.setTag(rowData);
			return view;
		}

		@Override
		protected void renderCommon(FollowingUsersRowData viewData) {
			// Row colours alternate by position: 0 is dark, 1 light, 2 dark, and so on.
			viewData.vContainer
					.setBackgroundColor(viewData.position % 2 == 0 ? rowDarkColor
							: rowLightColor);
		}

		@Override
		protected void renderData(FollowingUsersRowData viewData) {
			User user = viewData.data.getUser();
			// The large profile picture URL is handed to the image source to load into this row.
			profileImageSource.handleImageView(viewData.ivProfile, user.getProfilePicUrlLarge());
			viewData.tvUsername.setText(user.getUsername());
		}

		@Override
		protected void renderLoadFailure(FollowingUsersRowData viewData) {
			// Failed and loading rows both show the placeholder image, and only their text
			// differs.
			viewData.ivProfile.setImageBitmap(profileImageSource
					.getPlaceholder());
			viewData.tvUsername.setText("Failed to load!");
		}

		@Override
		protected void renderLoading(FollowingUsersRowData viewData) {
			viewData.ivProfile.setImageBitmap(profileImageSource
					.getPlaceholder());
			viewData.tvUsername.setText("Loading...");
		}
	}

    /**
     * Listener contract that adds onPopularClicked to the media-row callbacks.
     */
    public interface FollowingMediaFragmentListener extends MediaRowListener {

        void onPopularClicked();
    }
}
