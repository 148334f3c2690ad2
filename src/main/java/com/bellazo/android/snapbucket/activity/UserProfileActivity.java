/*
 * Shows one user's profile: a header with picture, like count, username and follow/unfollow
 * buttons, above fragment tabs hosted by TabFragmentActivity. The username comes from an intent
 * extra read in each onResume. Once the tabs exist, onTabsCreated calls populate, which passes the
 * username to the uploaded-media fragment and starts a UserGetInfoTask whose result fills the
 * header and the follow state. Follow and unfollow each run one async task through
 * asyncTaskManager while a cancellable progress dialog is shown. Their completion handlers ignore
 * stale tasks, then either flip the buttons or show an error dialog. isLocalProfileView and
 * isUsingBottomNav return false here and can be overridden; a true local view hides the header,
 * adds the LOCAL tab and sends back presses to the task background.
 */
package com.bellazo.android.snapbucket.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.android.commons.dialog.AlertDialog;
import com.bellazo.android.commons.dialog.SimpleDialogFragment;
import com.bellazo.android.commons.task.AlbumFollowStartTask;
import com.bellazo.android.commons.task.AlbumFollowStopTask;
import com.bellazo.android.commons.task.UserGetInfoTask;
import com.bellazo.android.commons.utils.AsyncTaskManager;
import com.bellazo.android.commons.utils.DefaultSimpleAsyncTaskListener;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.fragment.CachedContentFragment;
import com.bellazo.android.snapbucket.fragment.MediaRowListener;
import com.bellazo.android.snapbucket.fragment.MySnapsFragment;
import com.bellazo.android.snapbucket.fragment.UserMediaFragment;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;
import com.bellazo.android.snapbucket.widget.NavBar;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserProfileActivity extends TabFragmentActivity
{
	/**
	 * Each constant ties together a tab tag, a string resource for its label and the fragment
	 * class that TabManager instantiates for it. addTabs walks them in declaration order.
	 */
	public enum Tab {
		UPLOADED("uploaded", R.string.user_profile_tab_uploaded, UserMediaFragment.class),
		LOCAL("local", R.string.user_profile_tab_local, MySnapsFragment.class),;
		protected String tabSpec;
		private int tabIndicator;
		private Class<? extends Fragment> clazz;
		Tab(String tabSpec, int tabIndicator, Class<? extends Fragment> clazz) {
			this.tabSpec = tabSpec;
			this.tabIndicator = tabIndicator;
			this.clazz = clazz;
		}
		/**
		 * Inflates a new, unattached indicator view on every call, labelled through
		 * Host.getString.
		 */
		public View getTabIndicator(LayoutInflater inflater) {
			TextView tvTab = (TextView)inflater.inflate(R.layout.tab_fragment_tab, null, false);
			tvTab.setText(Host.getString(tabIndicator));
			return tvTab;
		}
	}
	
	/**
	 * The value must be a Tab constant name such as "UPLOADED", because onResume parses it with
	 * Tab.valueOf; any other string throws IllegalArgumentException.
	 */
	protected static final String EXTRA_REQUESTED_TAB = "requested_tab";
	protected static final String EXTRA_USERNAME = "username";
	private static final String SOURCE = "user_profile";
	
	private static final Logger logger = LoggerFactory.getLogger(UserProfileActivity.class);

	/**
	 * Ids given to showDialogFragment and resolved back into fragments by onCreateDialogFragment.
	 */
	private static final int DIALOG_ERROR = 1;
	private static final int DIALOG_FOLLOWING = 2;
	private static final int DIALOG_UNFOLLOWING = 3;
	
	/**
	 * Bundle keys read by the error dialog (message) and by the progress dialogs (username).
	 */
	private static final String DIALOG_ARG_MESSAGE = "message";
	private static final String DIALOG_ARG_USERNAME = "username";
	
	/**
	 * With flipAnimation set, FLAG_ACTIVITY_NO_ANIMATION suppresses the system transition and a
	 * "flip_animation" extra is added; that extra is not read in this class.
	 */
	public static Intent makeIntent(Context context, String source, String username, boolean flipAnimation)
	{
		Intent intent = new Intent(context, UserProfileActivity.class);
		intent.putExtra("source", source);
		intent.putExtra(EXTRA_USERNAME, username);
		if (flipAnimation) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("flip_animation", true);
		}
		return intent;
	}
	
	/**
	 * Passes the signed-in username, so the overload below always takes the MyProfileActivity
	 * branch.
	 */
	public static void startActivity(Context context, String source)
	{
		startActivity(context, source, Host.getInstance().getUsername());
	}
	
	/**
	 * Starts a new UserProfileActivity if the username is not the current user's.  If it is,
	 * starts a "MyProfileActivity".
	 */
	public static void startActivity(Context context, String source, String username)
	{
		startActivity(context, source, username, false);
	}
	
	/**
	 * Starts a new UserProfileActivity if the username is not the current user's.  If it is,
	 * starts a "MyProfileActivity".
	 */
	public static void startActivity(Context context, String source, String username, boolean flip)
	{
		// username must be non-null, because equals is called on it directly.
		if (username.equals(Host.getInstance().getUsername())) {
			MyProfileActivity.startActivity(context, source, flip);
		}
		else {
			Intent intent = makeIntent(context, source, username, flip);
			context.startActivity(intent);
		}
	}
	
	private AsyncTaskManager asyncTaskManager;
	
	private User user;
	private Tab requestedTab;
	private String username;
	
	private LayoutInflater inflater;
	
	private UserMediaFragment fUserMedia;
	private Button btnFollow;
	private Button btnUnfollow;
	protected NavBar nbNav;
	private ImageView ivProfile;
	private TextView tvLikeCount;
	private TextView tvUsername;
	
	@Override
	public String getSource()
	{
		return SOURCE;
	}
	
	@Override
	public boolean isUsingSnapsManager()
	{
		return true;
	}

	@Override
	public String getSourceTrackingEvent() {
		return "goto_profile";
	}

	/**
	 * False here, so onCreate hides rl_bottom_nav and clears the tab padding.
	 */
	protected boolean isUsingBottomNav()
	{
		return false;
	}
	
	/**
	 * False here, so this activity always shows the remote-user header, hides the tab strip, skips
	 * the LOCAL tab and takes username from the intent.
	 */
	public boolean isLocalProfileView() {
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// A local profile view sends the whole task to the background instead of finishing this
		// activity.
		if (isLocalProfileView()) {
			 moveTaskToBack(true);
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.user_profile, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem refresh = menu.findItem(R.id.menu_refresh);
		// Refresh is offered only while the UPLOADED tab is current, since onRefreshClicked acts
		// only on CachedContentFragment tabs.
		if (Tab.UPLOADED.tabSpec.equals(tabHost.getCurrentTabTag())) {
			refresh.setVisible(true);
		} else {
			refresh.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId()) {
		case R.id.menu_refresh: // We pass the refresh onto the Uploaded Fragment
			result = true;
			onRefreshClicked();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void addTabs(TabHost tabHost, TabManager tabManager)
	{
		// LOCAL is skipped unless this is a local profile view, so only UPLOADED is added here.
		for (Tab tab : Tab.values()) {
			if (!isLocalProfileView() && tab == Tab.LOCAL) {
				continue;
			}
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(tab.tabSpec);
			tabSpec.setIndicator(tab.getTabIndicator(inflater));
			tabManager.addTab(tabSpec, tab.clazz, null);
		}
	}

	@Override
	protected Logger getLogger()
	{
		return logger;
	}
	
	protected String getUsername() { 
		return username;
	}
	
	/**
	 * Wires the header views and buttons only. Profile data is loaded later, in populate, once the
	 * tabs are created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile);
		
		inflater = getLayoutInflater();
		
		asyncTaskManager = new AsyncTaskManager();
		
		btnFollow = (Button) findViewById(R.id.btn_follow);
		btnUnfollow = (Button) findViewById(R.id.btn_unfollow);
		
		nbNav = (NavBar) findViewById(R.id.nb_nav);
		
		ivProfile = (ImageView) findViewById(R.id.iv_profile);
		tvLikeCount = (TextView) findViewById(R.id.tv_like_count);
		tvUsername = (TextView) findViewById(R.id.tv_username);
		
		btnFollow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onFollowClick();
			}
		});
		btnUnfollow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onUnfollowClick();
			}
		});
		
		nbNav.setBackButtonListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabling the bar stops a second tap from acting while finish is pending;
				// onResume enables it again.
				nbNav.setEnabled(false);
				finish();
			}
		});
		
		if (isUsingBottomNav()) {
			findViewById(R.id.rl_bottom_nav).setVisibility(View.VISIBLE);
			inflateBottomNavButtons();
		}
		else {
			// With the bottom bar gone, the padding on rl_tabs is cleared as well.
			findViewById(R.id.rl_bottom_nav).setVisibility(View.GONE);	
			findViewById(R.id.rl_tabs).setPadding(0, 0, 0, 0);
		}
	}
	
	@Override
	protected DialogFragment onCreateDialogFragment(int id, Bundle arguments)
	{
		DialogFragment result;
		
		switch (id) {
		// The alert text comes from the DIALOG_ARG_MESSAGE argument captured when the fragment is
		// built. The neutral button only dismisses the alert.
		case DIALOG_ERROR:
		{
			final String message = arguments.getString(DIALOG_ARG_MESSAGE);
			result = new SimpleDialogFragment<AlertDialog>(new SimpleDialogFragment.DialogCreator<AlertDialog>() {
				public AlertDialog onCreateDialog(Bundle savedInstanceState)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(UserProfileActivity.this); 
					builder.setTitle(R.string.user_profile_dialog_error_title);
					builder.setMessage(message);
					builder.setCancelable(true);
					builder.setNeutralButton(
						R.string.compose_message_dialog_error_b_neutral,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					return builder.create();
				}
			});
			break;
		}
		case DIALOG_FOLLOWING:
			result = createFollowingDialog(arguments);
			break;
		case DIALOG_UNFOLLOWING:
			result = createUnfollowingDialog(arguments);
			break;
		default:
			result = super.onCreateDialogFragment(id, arguments);
		}
		
		return result;
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Bring the processing of this new intent into onResume since we most likely won't be
		// paused already
		setIntent(intent);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		nbNav.setEnabled(true);
		
		// The intent is re-read on every resume, so a new username delivered through onNewIntent
		// takes effect here.
		Intent intent = getIntent();
		if (!isLocalProfileView()) {
			username = intent.getStringExtra(EXTRA_USERNAME);
		}
		
		if (intent.hasExtra(EXTRA_REQUESTED_TAB)) {
			requestedTab = Tab.valueOf(intent.getStringExtra(EXTRA_REQUESTED_TAB));
			// The extra is removed once parsed, so a requested tab applies only once per delivered
			// intent.
			intent.removeExtra(EXTRA_REQUESTED_TAB);
		}
		
		RelativeLayout rlProfileDetails = (RelativeLayout) findViewById(R.id.rl_profile_details);
		TabWidget twTabs = (TabWidget) findViewById(android.R.id.tabs);
		if (isLocalProfileView()) {
			rlProfileDetails.setVisibility(View.GONE);
			twTabs.setVisibility(View.VISIBLE);
		}
		else {
			twTabs.setVisibility(View.GONE);
			rlProfileDetails.setVisibility(View.VISIBLE);
		}
		
		// fUserMedia is set only in onTabFragmentCreated, so it is null until the UPLOADED
		// fragment exists; populate covers that first pass.
		if (fUserMedia != null) {
			fUserMedia.setUsername(getUsername());
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Clearing it stops a later onTabsCreated from reapplying a tab requested by an earlier
		// intent.
		requestedTab = null;
	}
	
	@Override
	protected void onDestroy()
	{
		asyncTaskManager.clear();
		asyncTaskManager = null;
		super.onDestroy();
	}
	
	@Override
	protected void onTabsCreated() {
		// Tab choice for the local view: the requested tab comes first, then UPLOADED when logged
		// in, otherwise LOCAL. For a remote profile only the header is populated.
		if (isLocalProfileView()) {
			getProfileButton().setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_profile_selected, 0, 0);
			if (requestedTab != null) {
				tabHost.setCurrentTabByTag(requestedTab.tabSpec);
			}
			else if (Host.isLoggedIn()) {
				tabHost.setCurrentTabByTag(Tab.UPLOADED.tabSpec);
			}
			else {
				tabHost.setCurrentTabByTag(Tab.LOCAL.tabSpec);
			}
		}
		populate();
	}
	
	@Override 
	protected void onTabFragmentCreated(String tabId, Fragment fragment) {
		// get a reference to the fragment the first time
		if (Tab.UPLOADED.tabSpec.equals(tabId)) {
			// The fragment is looked up from tabManager by tag rather than taken from the
			// parameter. It then gets the local-view flag and a row listener that opens media
			// details.
			fUserMedia = (UserMediaFragment)tabManager.getTabFragment(Tab.UPLOADED.tabSpec);
			fUserMedia.setLocalProfileView(isLocalProfileView());
			fUserMedia.setMediaRowListener(new MediaRowListener() {
				public void onMediaSelected(Object source, Media media)
				{
					UserProfileActivity.this.onMediaSelected(media);
				}

				public void onUsernameClick(Object source, String username) 
				{
					// do nothing - we are already on the User Profile Page
				}
			});
		}
	}

	private void onRefreshClicked()
	{
		// Refreshes whatever fragment backs the current tab, but only when that fragment is a
		// CachedContentFragment; any other fragment is left alone.
		String tabId = tabHost.getCurrentTabTag();
		Fragment fragment = tabManager.getTabFragment(tabId);
		if (fragment instanceof CachedContentFragment) {
			((CachedContentFragment) fragment).refresh();
		}
	}

	private DialogFragment createFollowingDialog(final Bundle args)
	{
		// Cancelling this indeterminate dialog calls cancel(false) on the tracked
		// AlbumFollowStartTask. That task's onCancelled then flows into onFollowTaskComplete.
		DialogFragment result = new DialogFragment() {
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				ProgressDialog dialog = new ProgressDialog(UserProfileActivity.this);
				dialog.setMessage(getString(R.string.user_profile_dialog_following, args.getString(DIALOG_ARG_USERNAME)));
				dialog.setIndeterminate(true);
				return dialog;
			};
			public void onCancel(DialogInterface dialog)
			{
				AlbumFollowStartTask task = asyncTaskManager.get(AlbumFollowStartTask.class);
				if (task != null) {
					task.cancel(false);
				}
			}
		};
		result.setCancelable(true);
		return result;
	}
	
	private DialogFragment createUnfollowingDialog(final Bundle args)
	{
		// Mirrors createFollowingDialog, but cancelling it stops the tracked AlbumFollowStopTask.
		DialogFragment result =  new DialogFragment() {
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				ProgressDialog dialog = new ProgressDialog(UserProfileActivity.this);
				dialog.setMessage(getString(R.string.user_profile_dialog_unfollowing, args.getString(DIALOG_ARG_USERNAME)));
				dialog.setIndeterminate(true);
				return dialog;
			};
			public void onCancel(DialogInterface dialog)
			{
				AlbumFollowStopTask task = asyncTaskManager.get(AlbumFollowStopTask.class);
				if (task != null) {
					task.cancel(false);
				}
			}
		};
		result.setCancelable(true);
		return result;
	}
	
	private void onFollowClick()
	{
		// At most one follow task runs at a time; clicks while one is tracked are ignored. user
		// must already be set by populateUserInfo, or the dereferences below throw.
		if (!asyncTaskManager.hasTask(AlbumFollowStartTask.class)) {
			SnapbucketTracking.event("follow");
			AlbumFollowStartTask followTask = new AlbumFollowStartTask(Host.getInstance().getUser(), user, user.getUsername());
			// Completion and cancellation both go to onFollowTaskComplete, which tells them apart
			// with isCancelled.
			followTask.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {
				public void onPostExecute(SimpleAsyncTask task) {
					logger.debug("AlbumFollowStartTask.onPostExecute");
					onFollowTaskComplete((AlbumFollowStartTask)task);
				};
				public void onCancelled(SimpleAsyncTask task) {
					logger.debug("AlbumFollowStartTask.onCancelled");
					onFollowTaskComplete((AlbumFollowStartTask)task);
				};
			});
			Bundle args = new Bundle(1);
			args.putString(DIALOG_ARG_USERNAME, user.getUsername());
			// The progress dialog is shown before the task starts, so it covers the whole run.
			showDialogFragment(DIALOG_FOLLOWING, args);
			asyncTaskManager.addAndRun(followTask);
		}
	}
	
	private void onFollowTaskComplete(AlbumFollowStartTask task)
	{
		logger.debug("onFollowTaskComplete");
		// A task the manager no longer treats as current is stale, so its result is dropped.
		if (!asyncTaskManager.isCurrent(task)) {
			logger.warn("onFollowTaskComplete: task != followTask");
			return;
		}
		asyncTaskManager.remove(task);
		// On cancellation the dialog was already dismissed by the cancel itself, so it is removed
		// only for a completed run.
		if (!task.isCancelled()) {
			removeDialogFragment(DIALOG_FOLLOWING);
		}
		if (task.isSuccess()) {
			setFollowing(true);
		}
		else if (!task.isCancelled()) {
			logger.error("AlbumFollowStartTask completed unsuccessfully", task.getException());
			// Without an exception the generic failure text is used. With one, its message is
			// formatted into the _exception string, e.g. a "timeout" message becomes that resource
			// filled with "timeout". A cancelled task shows no error at all.
			String message = task.getException() == null ? 
					getString(R.string.user_profile_message_error_follow_failed)
				: 	getString(R.string.user_profile_message_error_follow_failed_exception, task.getException().getMessage());
			Bundle args = new Bundle(1);
			args.putString(DIALOG_ARG_MESSAGE, message);
			showDialogFragment(UserProfileActivity.DIALOG_ERROR, args);
		}
	}
	
	private void onMediaSelected(Media media)
	{
		MediaDetailActivity.startActivity(this, SOURCE, media, getUsername());
	}
	
	private void onUnfollowClick()
	{
		// Same one-at-a-time rule and user precondition as onFollowClick, for AlbumFollowStopTask.
		if (!asyncTaskManager.hasTask(AlbumFollowStopTask.class)) {
			SnapbucketTracking.event("unfollow");
			AlbumFollowStopTask unfollowTask = new AlbumFollowStopTask(Host.getInstance().getUser(), user, user.getUsername());
			unfollowTask.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {
				public void onPostExecute(SimpleAsyncTask task) {
					logger.debug("AlbumFollowStopTask.onPostExecute");
					onUnfollowTaskComplete((AlbumFollowStopTask)task);
				};
				public void onCancelled(SimpleAsyncTask task) {
					logger.debug("AlbumFollowStopTask.onCancelled");
					onUnfollowTaskComplete((AlbumFollowStopTask)task);
				};
			});
			Bundle args = new Bundle(1);
			args.putString(DIALOG_ARG_USERNAME, user.getUsername());
			showDialogFragment(DIALOG_UNFOLLOWING, args);
			asyncTaskManager.addAndRun(unfollowTask);
		}
	}
	
	private void onUnfollowTaskComplete(AlbumFollowStopTask task)
	{
		logger.debug("onUnfollowTaskComplete");
		// As with the follow task: drop stale results, remove the dialog unless cancelled, hide
		// Unfollow on success, and show an error only for a real failure.
		if (!asyncTaskManager.isCurrent(task)) {
			logger.warn("onUnfollowTaskComplete: task != unfollowTask");
			return;
		}
		asyncTaskManager.remove(task);
		if (!task.isCancelled()) {
			removeDialogFragment(DIALOG_UNFOLLOWING);
		}
		if (task.isSuccess()) {
			setFollowing(false);
		}
		else if (!task.isCancelled()) {
			logger.error("AlbumFollowStopTask completed unsuccessfully", task.getException());
			String message = task.getException() == null ? 
					getString(R.string.user_profile_message_error_unfollow_failed)
				: 	getString(R.string.user_profile_message_error_unfollow_failed_exception, task.getException().getMessage());
			Bundle args = new Bundle(1);
			args.putString(DIALOG_ARG_MESSAGE, message);
			showDialogFragment(UserProfileActivity.DIALOG_ERROR, args);
		}
	}
	
	private void onUserGetInfoComplete(UserGetInfoTask task)
	{
		// Stale fetches are ignored. A failed fetch changes nothing, so the header keeps the
		// username text alone and user stays unset.
		if (!asyncTaskManager.isCurrent(task)) {
			logger.warn("onUserGetInfoComplete task != userGetInfoTask");
			return;
		}
		asyncTaskManager.remove(task);
		if (task.isSuccess()) {
			User user = task.getUserInfo();
			CacheManager.getProfilePicCache().handleImageView(ivProfile, user.getProfilePicUrl());
			populateUserInfo(user);
		}
	}
	
	/**
	 * In the local view it only forwards the username to the fragment. Otherwise it shows the
	 * username at once and starts a UserGetInfoTask, unless one is already tracked.
	 */
	private void populate()
	{
		if (fUserMedia != null) {
			fUserMedia.setUsername(getUsername());
		}
		if (!isLocalProfileView()) {
			tvUsername.setText(username);
		}
		else {
			return;
		}
		if (!asyncTaskManager.hasTask(UserGetInfoTask.class)) {
			UserGetInfoTask task = new UserGetInfoTask(Host.getInstance().getUser(), getUsername());
			task.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {
				public void onPostExecute(SimpleAsyncTask task)
				{
					onUserGetInfoComplete((UserGetInfoTask) task);
				}
			});
			asyncTaskManager.addAndRun(task);
		}
	}
	
	private void populateUserInfo(User user)
	{
		// Stores the loaded user, which the follow and unfollow tasks need later.
		this.user = user;
		
		CacheManager.getProfilePicCache().handleImageView(ivProfile, user.getProfilePicUrl());
		tvLikeCount.setText(String.valueOf(user.getLikesBy()));
		
		// Both buttons are hidden when nobody is logged in or the profile is the viewer's own;
		// otherwise the server's isFollowing flag picks which one shows.
		if (!Host.isLoggedIn()	|| user.getUsername().equals(Host.getInstance().getUsername())) {
			// Not logged in, or looking at our own profile
			btnUnfollow.setVisibility(View.GONE);
			btnFollow.setVisibility(View.GONE);
		}
		else {
			setFollowing(user.isFollowing());
		}
	}
	
	/**
	 * Keeps exactly one of Follow and Unfollow visible: true shows Unfollow, false shows Follow.
	 */
	private void setFollowing(boolean following)
	{
		if (following) {
			btnUnfollow.setVisibility(View.VISIBLE);
			btnFollow.setVisibility(View.GONE);
		}
		else {
			btnUnfollow.setVisibility(View.GONE);
			btnFollow.setVisibility(View.VISIBLE);
		}
	}
}
