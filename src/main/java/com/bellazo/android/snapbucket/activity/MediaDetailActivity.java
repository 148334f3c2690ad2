/*
 * Shows one photo, either a remote Media or a locally stored Snap, as a header with the image,
 * owner, when/where, tagged people, like count and upload status, above a paged list of comments.
 * The static makeIntent helpers hand the target to the new activity through the app's
 * transfer-data slot. onCreate takes the target from that slot, or from the saved bundle, and
 * wires the views. onStart fills the header, listens for status changes while a snap is
 * unfinished, and runs the start mode. The image load waits for the image view's first changed
 * layout after start: a remote media is fetched at the view width, while a snap is measured,
 * rendered to a preview by an ImageProcessingClient, then decoded. Every background task runs
 * through one AsyncTaskManager, and each callback checks isCurrent before it touches the shared
 * media, snap and like state.
 */
package com.bellazo.android.snapbucket.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.activity.lifecycle.LifecycleState;
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.android.commons.cache.ImageSource;
import com.bellazo.android.commons.data.PageFetcher;
import com.bellazo.android.commons.media.MediaUtil;
import com.bellazo.android.commons.tag.TagUtil;
import com.bellazo.android.commons.task.MediaGetTask;
import com.bellazo.android.commons.task.MediaLikeAddTask;
import com.bellazo.android.commons.task.MediaLikeDeleteTask;
import com.bellazo.android.commons.task.UserGetInfoTask;
import com.bellazo.android.commons.utils.AsyncTaskManager;
import com.bellazo.android.commons.utils.DefaultSimpleAsyncTaskListener;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.commons.utils.TimeUtils;
import com.bellazo.android.commons.widget.ImageView;
import com.bellazo.android.commons.widget.OnLayoutListener;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.datasource.BaseRowData;
import com.bellazo.android.snapbucket.datasource.PagedDataAdapter;
import com.bellazo.android.snapbucket.datasource.PlaceHolderAdapter;
import com.bellazo.android.snapbucket.datasource.StrategyPageFetcher;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.db.SnapsBO;
import com.bellazo.android.snapbucket.dialog.MediaActionDialog;
import com.bellazo.android.snapbucket.dialog.ShareFinishedDialog;
import com.bellazo.android.snapbucket.gaming.RewardManager;
import com.bellazo.android.snapbucket.service.DefaultSnapStatusListener;
import com.bellazo.android.snapbucket.service.ImageProcessingClient;
import com.bellazo.android.snapbucket.service.ImageProcessingResult;
import com.bellazo.android.snapbucket.service.SnapStatusListener;
import com.bellazo.android.snapbucket.share.ShareMessageBuilder;
import com.bellazo.android.snapbucket.task.GetImageSizeAndOrientationTask;
import com.bellazo.android.snapbucket.task.LoadBitmapTask;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;
import com.bellazo.android.snapbucket.util.SBClickableSpan;
import com.bellazo.android.snapbucket.util.SBSpanUtils;
import com.bellazo.android.snapbucket.util.SnapUtil;
import com.bellazo.android.snapbucket.widget.NavBar;
import com.bellazo.api.service.MediaCommentsStrategy;
import com.bellazo.api.service.model.Comment;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.Tag;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaDetailActivity extends BaseSnapbucketFragmentActivity {

	/**
	 * Only one of these keys is written per save: the media when there is no snap, otherwise just
	 * the snap id. onCreate checks them in the same order, but only when the transfer data is
	 * empty.
	 */
	private static final String SIS_KEY_MEDIA = "media";
	private static final String SIS_KEY_SNAP_ID = "snap_id";

	/**
	 * The mode travels as the enum name string and is parsed back with Mode.valueOf in
	 * processMode. doStartMessaging removes the mode extra and doNativeShare removes the
	 * native-share extra, so a later onStart does not repeat that start behaviour.
	 */
	private static final String EXTRA_MODE = "mode";
	private static final String EXTRA_KEY_SOURCE_USERNAME = "source_username";
	private static final String EXTRA_LAUNCH_NATIVE_SHARE = "launch_native_share";

	/**
	 * SOURCE tags tracking and the profile screens opened from the header. SOURCE_COMMENT
	 * ("media_detail_comment") marks navigation that starts from a comment row.
	 */
	private static final String SOURCE = "media_detail";
	private static final String SOURCE_COMMENT = SOURCE + "_comment";

	private static final Logger logger = LoggerFactory.getLogger(MediaDetailActivity.class);

	/**
	 * Ids passed to showDialogFragment and removeDialogFragment and mapped to fragments in
	 * onCreateDialogFragment.
	 */
	private static final int DIALOG_MEDIA_ACTION = 1;
	private static final int DIALOG_SHARE_FINISHED = 2;
	private static final int DIALOG_LIKING = 4;
	private static final int DIALOG_UNLIKING = 5;

	/**
	 * A successful comment result only sets refreshAdapter; the comment list is reloaded in
	 * onResume.
	 */
	private static final int REQUEST_CODE_COMMENT_ADD = 10;
	
	/**
	 * The constant name is passed as a string to ComposeMessageActivity to record which control
	 * opened the comment composer.
	 */
	private static enum CommentAction {
		options_menu,
		profile_comment_icon,
		comments_area,
		empty_view
	}

	/**
	 * POST_SHARE makes back navigation also open the user's own profile, and at start it may show
	 * the rewards dialog, a flattery toast or a native share chooser.
	 */
	public static enum Mode {
		DEFAULT,
		POST_SHARE
	}

	/**
	 * Guards onMediaImageViewLayout so the image is requested only once per start. onStop resets
	 * it together with imageViewSize, the laid-out view bounds that calcImageViewSize scales
	 * against.
	 */
	private boolean imageLoadStarted;
	private Rect imageViewSize;

	/**
	 * Null means the like state is not known yet, which hides the like menu item and makes
	 * onLikeClick do nothing. It is set only from populateLikeInfo and the like/unlike
	 * completions, which also move currentLikeCount by one.
	 */
	private Boolean userLikes;
	private int currentLikeCount;

	/**
	 * At most one preview client is held. A replaced client has its listener cleared and its
	 * pending work cancelled. The field is nulled when its result arrives or in onDestroy.
	 */
	private ImageProcessingClient genDisplayImageIpc;

	/**
	 * Registered in onStart only for a snap whose job is not FINISHED. It is removed in onStop, or
	 * in onSnapStatusUpdate once the job finishes.
	 */
	private SnapStatusListener snapStatusListener;

	/**
	 * refreshAdapter is set by a successful comment compose and consumed in onResume.
	 * sourceUsername is the profile this screen was opened from; tapping that user finishes this
	 * screen instead of stacking another profile.
	 */
	private boolean refreshAdapter;
	private String sourceUsername;

	/**
	 * onCreate sets exactly one of media and snap. For a snap, media is created later, once the
	 * snap has a processed URL (populateSnap or onSnapStatusUpdate), and populateMediaInfo
	 * replaces it with the fetched copy. Liking, commenting and the comment fetcher all need media
	 * to be non-null.
	 */
	private Media media;
	private Snap snap;
	private Mode mode = Mode.DEFAULT;

	/**
	 * The same profile-picture cache serves the owner photo in the header and every comment row,
	 * including their placeholders.
	 */
	private ImageSource<String> profileImageSource;

	/**
	 * Holds every background task. Completion callbacks ignore tasks that are no longer current,
	 * so results from replaced tasks are dropped. onDestroy clears it and sets it to null.
	 */
	private AsyncTaskManager asyncTaskManager;

	private CommentAdapter adapter;

	private ListView lvComments;
	private NavBar nbNav;
	private Button btnAddComment;
	private Button btnUploadOrRetry;
	private ImageView ivMedia;
	private android.widget.ImageView ivProfile;
	private ProgressBar pbWhenWhere;
	private ProgressBar pbWho;
	private TextView tvCommentCount;
	private TextView tvCommentsLabel;
	private TextView tvLikeCount;
	private TextView tvMediaTitle;
	private TextView tvStatusLabel;
	private TextView tvUsername;
	private TextView tvWhenWhere;
	private TextView tvWhoLabel;
	private TextView tvWhoYou;
	private TextView tvWhoOther;
	
	/**
	 * The media object is not written into the intent. It is parked with storeTransferData, and
	 * onCreate reads it back with retrieveTransferData.
	 */
	public static Intent makeIntent(Context context, String source, Media media) {
		SnapbucketApp.getInstance().storeTransferData(media);
		
		Intent intent = new Intent(context, MediaDetailActivity.class);
		intent.putExtra("source", source);
		
		return intent;
	}
	
	/**
	 * A null mode is written as a null extra; processMode treats that as DEFAULT. The native-share
	 * flag takes effect only when mode is POST_SHARE.
	 */
	public static Intent makeIntent(Context context, String source, Snap snap, Mode mode, boolean launchNativeShare) {
		SnapbucketApp.getInstance().storeTransferData(snap);
		
		Intent intent = new Intent(context, MediaDetailActivity.class);
		
		intent.putExtra("source", source);
		intent.putExtra(EXTRA_MODE, mode == null ? null : mode.toString());
		intent.putExtra(EXTRA_LAUNCH_NATIVE_SHARE, launchNativeShare);
		
		return intent;
	}
	
	/**
	 * Adds the username of the profile the user came from, so tapping that same user finishes this
	 * screen rather than opening the profile again.
	 */
	public static Intent makeIntent(Context context, String source, Media media, String sourceUsername) {
		Intent intent = makeIntent(context, source, media);
		intent.putExtra(EXTRA_KEY_SOURCE_USERNAME, sourceUsername);

		return intent;
	}
	
	/**
	 * Builds a minimal Media with no title or upload date. populate therefore skips the when/where
	 * line until MediaGetTask returns the full media.
	 */
	public static Intent makeIntent(Context context, String source, String url, String browseUrl, String username, String sourceUsername) {
		Media media = new Media();
		media.setUrl(url);
		media.setBrowseUrl(browseUrl);
		media.setUsername(username);

		return makeIntent(context, source, media, sourceUsername);
	}

	public static void startActivity(Context context, String source, Media media) {
		context.startActivity(makeIntent(context, source, media));
	}
	
	public static void startActivity(Context context, String source, Media media, String sourceUsername) {
		context.startActivity(makeIntent(context, source, media, sourceUsername));
	}

	public static void startActivity(Context context, String source, String url, String browseUrl, String username, String sourceUsername) {
		context.startActivity(makeIntent(context, source, url, browseUrl, username, sourceUsername));
	}

	public static void startActivity(Context context, String source, Snap snap) {
		context.startActivity(makeIntent(context, source, snap, null, false));
	}

	public static void startActivity(Context context, String source, Snap snap, Mode mode) {
		context.startActivity(makeIntent(context, source, snap, mode, false));
	}

	public static void startActivity(Context context, String source, Snap snap, Mode mode, boolean launchNativeShare) {
		context.startActivity(makeIntent(context, source, snap, mode, launchNativeShare));
	}

	@Override
	public String getSource() {
		return SOURCE;
	}

	/**
	 * Returning true gives access to getSnapsMgrClient, which onCreate uses to reload a snap by id
	 * and onStart uses to listen for status updates.
	 */
	@Override
	public boolean isUsingSnapsManager() {
		return true;
	}

	@Override
	public String getSourceTrackingEvent() {
		return "goto_media_detail";
	}

	/**
	 * onActivityResult runs before onResume, so setting the flag here makes onResume reload the
	 * comments once the composer closes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_COMMENT_ADD:
				if (ComposeMessageActivity.isSuccess(resultCode, data)) {
					refreshAdapter = true;
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * onBackClicked never reports the event as handled, so the default back always runs; in
	 * POST_SHARE mode the own-profile screen is started first.
	 */
	@Override
	public void onBackPressed() {
		if (!onBackClicked()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		inflateBottomNavOptions(menu);
		getMenuInflater().inflate(R.menu.media_detail, menu);

		return true;
	}

	/**
	 * The comment, like and share items appear only once media exists. The like item also waits
	 * for userLikes to be known, and its title then offers the opposite of the current state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem micComment = menu.findItem(R.id.menu_comment);
		MenuItem micLike = menu.findItem(R.id.menu_like);
		MenuItem micShare = menu.findItem(R.id.menu_share);

		if (media == null) {
			micComment.setVisible(false);
			micLike.setVisible(false);
			micShare.setVisible(false);
		} else {
			micComment.setVisible(true);
			micShare.setVisible(true);

			if (userLikes == null) {
				micLike.setVisible(false);
			} else {
				micLike.setVisible(true);

				if (userLikes.booleanValue()) {
					micLike.setTitle(R.string.media_detail_menu_unlike);
				} else {
					micLike.setTitle(R.string.media_detail_menu_like);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.menu_share:
				onShareClick();
				handled = true;
				break;

			case R.id.menu_like:
				onLikeClick();
				handled = true;
				break;

			case R.id.menu_comment:
				onCommentClick(CommentAction.options_menu);
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * A snap is saved only by id and reloaded from SnapsBO in onCreate. A media is serialized
	 * whole.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (snap == null) {
			outState.putSerializable(SIS_KEY_MEDIA, media);
			logger.debug("Persisted media instance state:" + media);
		} else {
			outState.putInt(SIS_KEY_SNAP_ID, snap.id);
			logger.debug("Persisted snap instance state:" + snap.id);
		}
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	// Handle a click on the back button return true if the
	// event is consumed
	protected boolean onBackClicked() {
		// Shared by the hardware back key and the nav bar back button. The nav bar path calls
		// finish itself.
		boolean handled = false;

		if (mode == Mode.POST_SHARE) {
			MyProfileActivity.startActivity(this, SOURCE, UserProfileActivity.Tab.LOCAL);
		}

		return handled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Used only to log how long onCreate takes.
		long start = System.currentTimeMillis();
		Object target;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_detail);

		View emptyView = getLayoutInflater().inflate(R.layout.media_detail_empty, null);
		View headerView = getLayoutInflater().inflate(R.layout.media_detail_header, null);
		View loadingView = getLayoutInflater().inflate(R.layout.media_detail_loading, null);

		// Transfer data takes priority. The saved bundle is read only when the slot is empty, so
		// this path expects an activity being recreated. If no target is found either way,
		// creation fails with an exception.
		target = SnapbucketApp.getInstance().retrieveTransferData();
		if (target == null) {
			if (savedInstanceState.containsKey(SIS_KEY_MEDIA)) {
				target = savedInstanceState.get(SIS_KEY_MEDIA);
			} else if (savedInstanceState.containsKey(SIS_KEY_SNAP_ID)) {
				int snapId = savedInstanceState.getInt(SIS_KEY_SNAP_ID);
				target = getSnapsMgrClient().getSnapsBO().getByIdFriendly(snapId);
			}
		}
		if (target == null) {
			throw new IllegalStateException("MediaDetail created without a media or snap");
		}

		// Any target that is not a Media is cast to Snap.
		if (target instanceof Media) {
			media = (Media) target;
		} else {
			snap = (Snap) target;
		}
		logger.debug("Target is: " + target);

		// The cache is handed to the adapter, which shares it with the header's owner photo.
		profileImageSource = CacheManager.getProfilePicCache();

		asyncTaskManager = new AsyncTaskManager();

		adapter = new CommentAdapter(this, new CommentPageFetcher(), profileImageSource);

		lvComments = (ListView) findViewById(R.id.lv_comments);
		nbNav = (NavBar) findViewById(R.id.nb_nav);

		btnAddComment = (Button) headerView.findViewById(R.id.btn_add_comment);
		btnUploadOrRetry = (Button) headerView.findViewById(R.id.btn_upload_or_retry);
		ivMedia = (ImageView) headerView.findViewById(R.id.iv_media);
		ivProfile = (android.widget.ImageView) headerView.findViewById(R.id.iv_profile);
		pbWhenWhere = (ProgressBar) headerView.findViewById(R.id.pb_when_where);
		pbWho = (ProgressBar) headerView.findViewById(R.id.pb_who);
		tvCommentCount = (TextView) headerView.findViewById(R.id.tv_comment_count);
		tvCommentsLabel = (TextView) headerView.findViewById(R.id.tv_comments_label);
		tvLikeCount = (TextView) headerView.findViewById(R.id.tv_like_count);
		tvMediaTitle = (TextView) headerView.findViewById(R.id.tv_media_title);
		tvStatusLabel = (TextView) headerView.findViewById(R.id.tv_status_label);
		tvUsername = (TextView) headerView.findViewById(R.id.tv_username);
		tvWhenWhere = (TextView) headerView.findViewById(R.id.tv_when_where);
		tvWhoLabel = (TextView) headerView.findViewById(R.id.tv_who_label);
		tvWhoYou = (TextView) headerView.findViewById(R.id.tv_who_you);
		tvWhoOther = (TextView) headerView.findViewById(R.id.tv_who_other);

		// The header is added as a non-selectable row, then the comment adapter is wrapped by
		// PlaceHolderAdapter, which switches between the loading view, the empty view and the
		// comment rows.
		lvComments.addHeaderView(headerView, null, false);
		lvComments.setAdapter(new PlaceHolderAdapter(adapter, loadingView, emptyView));

		nbNav.setBackButtonListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabling the nav bar blocks repeated taps while finish completes; onStart
				// enables it again.
				nbNav.setEnabled(false);
				onBackClicked();
				finish();
			}
		
		});
		
		nbNav.setForwardButtonListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {
				onShareClick();
			}
		
		});

		btnAddComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCommentClick(CommentAction.comments_area);
			}
		
		});

		btnUploadOrRetry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onUploadOrRetryClick();
			}
		
		});

		ivProfile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				navigateOwnerProfile();
			}
		
		});

		// The image load begins only on a layout whose bounds changed, and onMediaImageViewLayout
		// ignores any layout after the first until onStop resets imageLoadStarted.
		ivMedia.setOnLayoutListener(new OnLayoutListener() {
			
			@Override
			public void onLayout(View view, boolean changed, int l, int t, int r, int b) {
				if (changed) {
					onMediaImageViewLayout(new Rect(l, t, r, b));
				}
			}
		
		});

		tvCommentCount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCommentClick(CommentAction.profile_comment_icon);
			}

		});

		tvWhenWhere.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				navigateOwnerProfile();
			}
		
		});

		// The empty view doubles as a prompt: tapping it opens the comment composer, or the login
		// screen when signed out.
		emptyView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCommentClick(CommentAction.empty_view);
			}
		
		});

		// While signed out, tapping the like count goes through onLikeClick to the login screen.
		// When signed in, the listener is registered only once populateLikeInfo has run.
		if (!Host.isLoggedIn()) {
			registerLikeCountClickListener();
		}

		tvUsername.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tapped text is the username, so the click handler reads it straight from the
				// view.
				onUsernameClick(SOURCE, ((TextView) v).getText().toString());
			}
		
		});

		inflateBottomNavButtons();

		logger.debug("onCreate: Finished in " + (System.currentTimeMillis() - start) + "ms");
	}

	/**
	 * Ids not known here fall through to the base activity.
	 */
	@Override
	protected DialogFragment onCreateDialogFragment(int id, Bundle args) {
		DialogFragment fragment;

		switch (id) {
			case DIALOG_MEDIA_ACTION:
				fragment = MediaActionDialog.asFragment(this, args, new MediaActionDialog.DefaultOnChoiceMadeListener(this));
				break;

			case DIALOG_SHARE_FINISHED:
				fragment = ShareFinishedDialog.asFragment(this, new MDShareFinishedDialogListener());
				break;

			case DIALOG_LIKING:
				fragment = createLikingDialog();
				break;

			case DIALOG_UNLIKING:
				fragment = createUnlikingDialog();
				break;

			default:
				fragment = super.onCreateDialogFragment(id, args);
		}

		return fragment;
	}

	@Override
	protected void onDestroy() {
		// Tasks are cleared first so that no callback reaches the adapter or the preview client
		// while they are being closed.
		asyncTaskManager.clear();
		asyncTaskManager = null;

		adapter.close();

		// The listener is detached before cancelling so that a late result cannot reach
		// onDisplayImageGenerated after the activity is gone.
		if (genDisplayImageIpc != null) {
			genDisplayImageIpc.setImageProcessingListener(null);
			genDisplayImageIpc.cancelPendingOperation();
			genDisplayImageIpc.startClose();
			genDisplayImageIpc = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		long start = System.currentTimeMillis();

		super.onStart();

		nbNav.setEnabled(true);
		// The view is reset to full width and a fixed placeholder height so the next layout
		// reports a changed size, which is what onMediaImageViewLayout uses to start the image
		// load at the real view width.
		adjustImageView(
			ViewGroup.LayoutParams.FILL_PARENT,
			getResources().getDimensionPixelSize(R.dimen.media_detail_placeholder_height)
		);

		sourceUsername = getIntent().getStringExtra(EXTRA_KEY_SOURCE_USERNAME);

		// populate runs on every start, so returning from another screen fetches media, likes,
		// tags and user info again.
		populate();

		// A finished snap never changes status, so no listener is needed for it.
		if (snap != null && snap.jobStatus != Snap.JobStatus.FINISHED) {
			snapStatusListener = new DefaultSnapStatusListener() {
				
				@Override
				public void onStatusUpdate(Snap snap) {
					// The listener receives updates for all snaps, so only the one shown here is
					// passed on.
					if (snap.id == MediaDetailActivity.this.snap.id) {
						onSnapStatusUpdate(snap);
					}
				}
		
			};

			getSnapsMgrClient().addSnapStatusListener(snapStatusListener);
		}

		// Runs after populate so that media and snap are settled before any share or toast logic
		// reads them.
		processMode();

		logger.debug("onStart: Finished in " + (System.currentTimeMillis() - start) + "ms");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Cleared before refreshing so that a single compose result triggers only one reload.
		if (refreshAdapter) {
			refreshAdapter = false;
			adapter.refresh();
		}
	}

	@Override
	protected void onStop() {
		if (snapStatusListener != null) {
			getSnapsMgrClient().removeSnapStatusListener(snapStatusListener);
			snapStatusListener = null;
		}

		// The drawable's callback is cleared before the drawable is removed from the view, and the
		// bitmap is dropped as well.
		Drawable drawable = ivMedia.getDrawable();
		if (drawable != null) {
			drawable.setCallback(null);
		}

		ivMedia.setImageDrawable(null);
		ivMedia.setImageBitmap(null);

		// Resetting these lets the layout that follows onStart's adjustImageView start a fresh
		// image load.
		imageLoadStarted = false;
		imageViewSize = null;

		super.onStop();
	}

	/**
	 * The view is laid out again only when its current pixel size differs from the request.
	 * FILL_PARENT is -1 and never matches a real width, so the reset in onStart always requests a
	 * layout.
	 */
	private void adjustImageView(int width, int height) {
		if (ivMedia.getWidth() == width && ivMedia.getHeight() == height) {
			if (logger.isDebugEnabled()) {
				logger.debug("Media image view is already " + width + "x" + height);
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Setting media image view size to " + width + "x" + height);
			}

			ViewGroup.LayoutParams layoutParams = ivMedia.getLayoutParams();

			layoutParams.width = width;
			layoutParams.height = height;

			ivMedia.requestLayout();
		}
	}

	/**
	 * Fits the image to the laid-out view width and keeps its aspect ratio, without upscaling.
	 * Example: a 2000x1500 image in a 720-wide view gives ar 1.333 and height 540, so the result
	 * is 720x540. A 400x300 image gives width 720 and height 540 first, then is clamped to
	 * 400x300. Returns null before any layout has set imageViewSize.
	 */
	private Rect calcImageViewSize(Rect imageSize) {
		Rect viewSize;

		if (imageViewSize == null) {
			viewSize = null;
		} else {
			double ar = ((double) imageSize.width()) / imageSize.height();

			int w = imageViewSize.width();
			int h = (int) (imageViewSize.width() / ar);

			// We don't want to scale the image
			w = Math.min(w, imageSize.width());
			h = Math.min(h, imageSize.height());

			viewSize = new Rect(0, 0, w, h);
		}

		return viewSize;
	}

	/**
	 * Cancelling the dialog cancels the running like task. The task's onCancelled then calls
	 * onMediaLikeAddTaskComplete, which skips removing the dialog because it is already gone.
	 */
	private DialogFragment createLikingDialog() {
		DialogFragment dialogFragment = new DialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				ProgressDialog dialog = new ProgressDialog(MediaDetailActivity.this);

				dialog.setMessage(getString(R.string.media_detail_dialog_liking));
				dialog.setIndeterminate(true);

				return dialog;
			}

			@Override
			public void onCancel(DialogInterface dialog) {
				MediaLikeAddTask task = asyncTaskManager.get(MediaLikeAddTask.class);
				if (task != null) {
					task.cancel(true);
				}
			}
		};

		dialogFragment.setCancelable(true);

		return dialogFragment;
	}

	/**
	 * Mirrors the liking dialog for MediaLikeDeleteTask, with the same cancel and dismissal order.
	 */
	private DialogFragment createUnlikingDialog() {
		DialogFragment dialogFragment = new DialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				ProgressDialog dialog = new ProgressDialog(MediaDetailActivity.this);

				dialog.setMessage(getString(R.string.media_detail_dialog_unliking));
				dialog.setIndeterminate(true);

				return dialog;
			}

			@Override
			public void onCancel(DialogInterface dialog) {
				MediaLikeDeleteTask task = asyncTaskManager.get(MediaLikeDeleteTask.class);
				if (task != null) {
					task.cancel(true);
				}
			}
		};

		dialogFragment.setCancelable(true);

		return dialogFragment;
	}

	/**
	 * The comment text is the tokenized username, a space and the content, made clickable through
	 * SBSpanUtils. A click on the span opens the commenter's profile with SOURCE_COMMENT.
	 */
	private CharSequence getCommentText(Comment comment) {
		final String username = comment.getContributorUsername();

		String tokenizedUsername = SBSpanUtils.tokenize(username);
		String text = comment.getContent();

		ClickableSpan clickableSpan = new SBClickableSpan() {
			@Override
			public void onClick(View widget) {
				onUsernameClick(SOURCE_COMMENT, username);
			}
		};

		return SBSpanUtils.makeClickableText(tokenizedUsername + " " + text, clickableSpan);
	}

	/**
	 * A snap that has been processed carries its uploader's name; otherwise the snap is assumed to
	 * belong to the signed-in user.
	 */
	private String getSnapUser() {
		String username;

		if (snap.processedQueueItem != null && snap.processedQueueItem.getUsername() != null) {
			username = snap.processedQueueItem.getUsername();
		} else {
			username = Host.getInstance().getUsername();
		}

		return username;
	}

	private CharSequence getUsernameText(final String source, final String username) {
		ClickableSpan clickableSpan = new SBClickableSpan() {
			@Override
			public void onClick(View widget) {
				onUsernameClick(source, username);
			}
		};

		return SBSpanUtils.makeClickableText(SBSpanUtils.tokenize(username), clickableSpan);
	}

	/**
	 * Four cases: no place and no media gives null (the line is hidden); no place gives only the
	 * media age; place without media gives the "where" string; both give the combined when/where
	 * string.
	 */
	private String getWhenWhereText(Media media, Tag whereTag) {
		String text;

		if (whereTag == null || whereTag.getText() == null) {
			if (media == null) {
				text = null;
			} else {
				text = MediaUtil.getMediaAge(media);
			}
		} else {
			String where = whereTag.getText();

			if (media == null) {
				text = getString(R.string.media_detail_media_where_text, where);
			} else {
				text = getString(R.string.media_detail_media_when_where_text, MediaUtil.getMediaAge(media), where);
			}
		}

		return text;
	}

	/**
	 * The "you" label is bold across its whole length. A separator is appended only when other
	 * people are tagged, so that tvWhoOther continues the sentence.
	 */
	private SpannableStringBuilder getWhoYouText(Tag userTag, boolean hasMoreTags) {
		String text = getString(R.string.media_detail_who_you);
		SpannableStringBuilder sb = new SpannableStringBuilder();

		sb.append(text);
		sb.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		if (hasMoreTags) {
			sb.append(getString(R.string.media_detail_who_you_separator));
		}

		return sb;
	}

	/**
	 * Skipped while a size task is already running, so repeated layouts do not start a second
	 * measurement.
	 */
	private void loadImageSize() {
		if (!asyncTaskManager.hasTask(GetImageSizeAndOrientationTask.class)) {
			GetImageSizeAndOrientationTask task = new GetImageSizeAndOrientationTask(snap.displayMediaUri);
			task.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {
				
				@Override
				public void onPostExecute(SimpleAsyncTask task) {
					onImageSizeLoaded((GetImageSizeAndOrientationTask) task);
				}
		
			});

			asyncTaskManager.addAndRun(task);
		}
	}

	/**
	 * The owner is the media's username, or the snap user when there is no media. A null owner, or
	 * the profile the user came from, simply closes this screen.
	 */
	private void navigateOwnerProfile() {
		String ownerName = media == null ? getSnapUser() : media.getUsername();

		if (ownerName == null || ownerName.equals(sourceUsername)) {
			finish();
		} else {
			if (ownerName.equals(Host.getInstance().getUsername())) {
				MyProfileActivity.startActivity(this, SOURCE);
			} else {
				UserProfileActivity.startActivity(this, SOURCE, ownerName);
			}
		}
	}

	/**
	 * Needs media, since the composer is given the media to comment on. When signed out the login
	 * screen opens instead.
	 */
	private void onCommentClick(CommentAction commentAction) {
		if (media == null) {
			logger.warn("onCommentClick: No media");
		} else {
			if (Host.isLoggedIn()) {
				Intent intent = ComposeMessageActivity.makeIntent(this, SOURCE, commentAction.toString(), ComposeMessageActivity.Mode.Comment, media);
				startActivityForResult(intent, REQUEST_CODE_COMMENT_ADD);
			} else {
				LoginActivity.startActivity(this);
			}
		}
	}

	/**
	 * Results from a replaced client are ignored. The current client is released before any work
	 * on the result, so a second callback cannot reach this method.
	 */
	private void onDisplayImageGenerated(ImageProcessingClient ipc, ImageProcessingResult result) {
		if (ipc != genDisplayImageIpc) {
			logger.warn("onDisplayImageGenerated(): ipc != genDisplayImageIpc");
		} else {
			genDisplayImageIpc.setImageProcessingListener(null);
			genDisplayImageIpc.startClose();
			genDisplayImageIpc = null;

			if (result.isSuccess()) {
				logger.debug("Display image generated, loading");

				// The generated preview is decoded off the UI thread, and onMediaLoaded shows it
				// only if this task is still current.
				LoadBitmapTask task = new LoadBitmapTask(this, result.getResultUri());
				task.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {
					
					@Override
					public void onPostExecute(SimpleAsyncTask task) {
						onMediaLoaded((LoadBitmapTask) task);
					}
			
				});

				asyncTaskManager.addAndRun(task);
			} else {
				logger.error("Display image generation failed: " + result.getError() + ": " + (result.getErrorMessage() == null ? "No details" : result.getErrorMessage()));
			}
		}
	}

	/**
	 * Stale tasks are ignored. The measured size and orientation drive the preview request, and
	 * nothing happens while calcImageViewSize returns null because no layout has been recorded
	 * yet.
	 */
	private void onImageSizeLoaded(GetImageSizeAndOrientationTask task) {
		if (!asyncTaskManager.isCurrent(task)) {
			logger.warn("onImageSizeLoaded: Finished task is not the current task");
		} else {
			asyncTaskManager.remove(task);

			Rect imageSize = task.getSize();
			logger.debug("Local image size is " + imageSize.width() + "x" + imageSize.height());

			Rect imageViewSize = calcImageViewSize(imageSize);
			if (imageViewSize != null) {
				// Any earlier client is cancelled and closed before a new one takes its place, so
				// only the latest request can deliver a result.
				if (genDisplayImageIpc != null) {
					genDisplayImageIpc.setImageProcessingListener(null);
					genDisplayImageIpc.cancelPendingOperation();
					genDisplayImageIpc.startClose();
				}
				genDisplayImageIpc = new ImageProcessingClient(this);
				genDisplayImageIpc.setImageProcessingListener(new ImageProcessingClient.ImageProcessingListener() {
					
					@Override
					public void onRequestCompleted(ImageProcessingClient source, ImageProcessingResult result) {
						onDisplayImageGenerated(source, result);
					}
			
				});
				genDisplayImageIpc.generatePreview(Uri.parse(snap.displayMediaUri), imageViewSize, task.getOrientation(), MediaDetailActivity.class.getSimpleName());
			}
		}
	}

	/**
	 * With userLikes still null the click is ignored, because it is not yet known whether to like
	 * or unlike.
	 */
	private void onLikeClick() {
		if (media == null) {
			logger.warn("onLikeClick: No media");
		} else {
			if (Host.isLoggedIn()) {
				if (userLikes != null) {
					if (userLikes.booleanValue()) {
						sendUnlike();
					} else {
						sendLike();
					}
				}
			} else {
				LoginActivity.startActivity(this);
			}
		}
	}

	/**
	 * Layouts that arrive outside STARTED or RUNNING are ignored, as is any after the first until
	 * onStop resets imageLoadStarted.
	 */
	private void onMediaImageViewLayout(Rect size) {
		LifecycleState lifecycleState = getDelegate().getLifecycleState();

		logger.debug("onMediaImageViewLayout: Activity state: " + lifecycleState);

		if (!imageLoadStarted && size != null && (lifecycleState == LifecycleState.STARTED || lifecycleState == LifecycleState.RUNNING)) {
			logger.debug("onMediaImageViewLayout: Starting image load");

			imageViewSize = size;
			imageLoadStarted = true;

			if (snap == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Requesting remote image of max width " + imageViewSize.width());
				}

				// The URL asks the server for the view's pixel width; height 0 is passed alongside
				// the width.
				String url = media.getDynamicUrl(size.width(), 0);

				// The cache binds the bitmap to ivMedia. The listener also resizes the view to the
				// bitmap, and returning true marks the fetch as handled.
				CacheManager.getFullCache(CacheManager.CacheContext.PUBLIC).
					handleImageView(ivMedia, url, new ImageSource.DefaultImageSourceListener<String>() {
						@Override
						public boolean onFetchCompleted(String key, android.widget.ImageView ivTarget, Bitmap bitmap) {
							onMediaLoaded(bitmap);
							return true;
						}
					});
			} else {
				// A local snap shows the placeholder while its file is measured and the preview is
				// generated.
				ivMedia.setImageBitmap(CacheManager.getFullCache(CacheManager.CacheContext.PUBLIC).getPlaceholder());
				loadImageSize();
			}
		}
	}

	/**
	 * The dialog is dismissed only if the task was not cancelled, since cancelling already closed
	 * it. The count and icon change only on success: from 12 likes, a successful like shows 13
	 * with the selected icon.
	 */
	private void onMediaLikeAddTaskComplete(MediaLikeAddTask task) {
		if (!asyncTaskManager.isCurrent(task)) {
			logger.warn("onMediaLikeAddTaskComplete: task != mediaLikeAddTask");
		} else {
			asyncTaskManager.remove(task);

			if (!task.isCancelled()) {
				removeDialogFragment(DIALOG_LIKING);
			}

			if (task.isSuccess()) {
				setCurrentLikeCount(currentLikeCount + 1);
				setUserLikes(true);
			} else {
				Throwable e = task.getException();
				String message = e == null ? "Unknown error" : e.getMessage();

				logger.error("Like request failed: " + message, e);
			}
		}
	}

	/**
	 * Mirrors the like completion: a successful unlike turns 13 into 12 and restores the plain
	 * icon.
	 */
	private void onMediaLikeDeleteTaskComplete(MediaLikeDeleteTask task) {
		if (!asyncTaskManager.isCurrent(task)) {
			logger.warn("onMediaLikeDeleteTaskComplete: task != mediaLikeDeleteTask");
		} else {
			asyncTaskManager.remove(task);

			if (!task.isCancelled()) {
				removeDialogFragment(DIALOG_UNLIKING);
			}

			if (task.isSuccess()) {
				setCurrentLikeCount(currentLikeCount - 1);
				setUserLikes(false);
			} else {
				Throwable e = task.getException();
				String message = e == null ? "Unknown error" : e.getMessage();

				logger.error("Unlike request failed: " + message, e);
			}
		}
	}

	/**
	 * A bitmap from a stale task is freed here, because nothing else will display or release it.
	 */
	private void onMediaLoaded(LoadBitmapTask task) {
		if (!asyncTaskManager.isCurrent(task)) {
			logger.warn("onMediaLoaded: Finished task is not the current task");
			task.freeBitmap();
		} else {
			asyncTaskManager.remove(task);

			if (task.isSuccess()) {
				onMediaLoaded(task.getBitmap());
			} else {
				logger.error("Media failed to load");
			}
		}
	}

	/**
	 * The view is sized to the bitmap's pixel dimensions before the bitmap is set, so a preview
	 * capped by calcImageViewSize is shown at that size.
	 */
	private void onMediaLoaded(Bitmap bitmap) {
		adjustImageView(bitmap.getWidth(), bitmap.getHeight());
		ivMedia.setImageBitmap(bitmap);
	}

	/**
	 * A plain media always opens the dialog in MEDIA_READY mode. A snap lets MediaActionDialog
	 * choose the mode from its status, and media may still be null at that point.
	 */
	private void onShareClick() {
		if (snap == null) {
			showDialogFragment(
				DIALOG_MEDIA_ACTION,
				MediaActionDialog.makeBundle(MediaActionDialog.DisplayMode.MEDIA_READY, media)
			);
		} else {
			showDialogFragment(
				DIALOG_MEDIA_ACTION,
				MediaActionDialog.makeBundle(MediaActionDialog.DisplayMode.forSnap(snap), snap, media)
			);
		}
	}

	/**
	 * Every update refreshes the status label and button. Once the job is FINISHED, the listener
	 * is removed and a Media is built from the processed item, which enables sharing and loads the
	 * comments.
	 */
	private void onSnapStatusUpdate(Snap snap) {
		this.snap = snap;

		populateSnapStatus();

		if (snap.jobStatus == Snap.JobStatus.FINISHED) {
			getSnapsMgrClient().removeSnapStatusListener(snapStatusListener);

			media = new Media();
			media.setBrowseUrl(snap.processedQueueItem.getPbUrl());
			media.setUsername(snap.processedQueueItem.getUsername());
			media.setTitle(snap.displayWhat);
			media.setUploadDate(snap.uploaded);

			populateWhenWhere(TagUtil.findWhereTag(snap.tags));
			setShareActionEnabled(true);

			// The adapter opens the first time, or refreshes if it is already open.
			if (adapter.isOpen()) {
				adapter.refresh();
			} else {
				adapter.open();
			}
		}
	}

	/**
	 * FAILED snaps are marked for retry through SnapsBO, with a toast if that throws. SAVED snaps
	 * open the share flow by id. Other statuses do nothing, and signed-out users are sent to
	 * login.
	 */
	private void onUploadOrRetryClick() {
		if (snap == null) {
			logger.warn("onUploadOrRetryClick: No snap");
		} else {
			if (Host.isLoggedIn()) {
				if (snap.jobStatus == Snap.JobStatus.FAILED) {
					try {
						getSnapsMgrClient().getSnapsBO().updateForRetry(snap);
					} catch (SnapsBO.SnapBOException e) {
						if (logger.isErrorEnabled()) {
							logger.error("Failed to retry: snapId=" + snap.id, e);
						}

						toastRetryFailed();
					}
				} else if (snap.jobStatus == Snap.JobStatus.SAVED) {
					ShareActivity.startActivity(this, Integer.valueOf(snap.id));
				}
			} else {
				LoginActivity.startActivity(this);
			}
		}
	}

	/**
	 * Assumes a non-null username. The origin profile finishes this screen, the signed-in user
	 * opens their own profile, and anyone else opens a user profile.
	 */
	private void onUsernameClick(String source, String username) {
		if (username.equals(sourceUsername)) {
			finish();
		} else if (username.equals(Host.getInstance().getUsername())) {
			MyProfileActivity.startActivity(this, source);
		} else {
			UserProfileActivity.startActivity(this, source, username);
		}
	}

	/**
	 * Picks the username from the snap or the media. With media it enables sharing, starts
	 * MediaGetTask for likes, links and tags, and opens the comment list. The user-info task runs
	 * independently to load the owner photo.
	 */
	private void populate() {
		String username;

		if (snap == null) {
			username = media.getUsername();

			// Media built from a URL has no upload date, so it gets no when/where text until the
			// full media is fetched.
			if (media.getUploadDate() != null) {
				populateWhenWhere(null);
			}
		} else {
			username = populateSnap();
		}

		if (media == null) {
			setShareActionEnabled(false);
		} else {
			setShareActionEnabled(true);

			populateTitle();

			tvUsername.setText(media.getUsername());

			MediaGetTask mediaGetTask = new MediaGetTask(Host.getInstance().getUser(), media.getBrowseUrl());
			mediaGetTask.setIncludeLikes(true);
			mediaGetTask.setIncludeLinks(true);
			mediaGetTask.setIncludeTags(true);
			mediaGetTask.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {

				@Override
				public void onPostExecute(SimpleAsyncTask task) {
					populateMediaInfo((MediaGetTask) task);
				}

			});

			asyncTaskManager.addAndRun(mediaGetTask);

			adapter.open();
		}

		if (username != null) {
			UserGetInfoTask userGetInfoTask = new UserGetInfoTask(Host.getInstance().getUser(), username);
			userGetInfoTask.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {

				@Override
				public void onPostExecute(SimpleAsyncTask task) {
					populateUserInfo((UserGetInfoTask) task);
				}

			});

			asyncTaskManager.addAndRun(userGetInfoTask);
		}
	}

	/**
	 * The like count becomes clickable only for signed-in users; the signed-out listener from
	 * onCreate stays in place otherwise.
	 */
	private void populateLikeInfo(int likeCount, boolean userLikes) {
		setCurrentLikeCount(likeCount);
		setUserLikes(userLikes);

		if (Host.isLoggedIn()) {
			registerLikeCountClickListener();
		}
	}

	/**
	 * A stale or failed fetch leaves the header unchanged. On success the fetched media replaces
	 * the current one, so later likes and comments use the server copy.
	 */
	private void populateMediaInfo(MediaGetTask task) {
		if (!asyncTaskManager.isCurrent(task)) {
			logger.warn("populateMediaInfo: task is not current");
		} else {
			asyncTaskManager.remove(task);

			if (task.isSuccess()) {
				media = task.getMedia();

				populateLikeInfo(task.getLikeCount(), task.getUserLikes());
				populateTagInfo(task.getTags());
				populateTitle();
			}
		}
	}

	// Populate media info from a snap, returns username used
	private String populateSnap() {
		// An unprocessed snap shows its own title and a clickable username. A processed one gets a
		// Media built from its processed URL instead, and populate then shows that media's title.
		String username = getSnapUser();

		if (snap.processedQueueItem == null || snap.processedQueueItem.getPbUrl() == null) {
			tvMediaTitle.setText(snap.displayWhat);
			if (username != null) {
				tvUsername.setText(getUsernameText(SOURCE, username));
			}
		} else {
			media = new Media();
			media.setBrowseUrl(snap.processedQueueItem.getPbUrl());
			media.setUsername(snap.processedQueueItem.getUsername());
			media.setTitle(snap.displayWhat);
			media.setUploadDate(snap.uploaded);
		}

		populateTagInfo(snap.tags);
		populateSnapStatus();

		return username;
	}

	/**
	 * The status label is hidden when SnapUtil has no display values for the snap. The
	 * upload/retry button is hidden first, then shown as Retry for FAILED or Upload for SAVED.
	 */
	private void populateSnapStatus() {
		SnapUtil.StatusDisplayValue wsdv = SnapUtil.getStatusDisplayValues(snap);
		
		if(wsdv != null) {
			tvStatusLabel.setVisibility(View.VISIBLE);
			tvStatusLabel.setText(wsdv.textId);
			tvStatusLabel.setTextColor(getResources().getColor(wsdv.foregroundColorId));
			tvStatusLabel.setBackgroundColor(getResources().getColor(wsdv.backgroundColorId));
		} else {
			tvStatusLabel.setVisibility(View.GONE);
		}
		
		btnUploadOrRetry.setVisibility(View.GONE);
		if (snap.jobStatus == Snap.JobStatus.FAILED) {
			btnUploadOrRetry.setVisibility(View.VISIBLE);
			btnUploadOrRetry.setText(R.string.media_detail_btn_retry_text);
		} else if (snap.jobStatus == Snap.JobStatus.SAVED) {
			btnUploadOrRetry.setVisibility(View.VISIBLE);
			btnUploadOrRetry.setText(R.string.media_detail_btn_upload_text);
		}
		
	}

	/**
	 * Tag results replace the progress bars. The "who" label appears when the signed-in user or
	 * anyone else is tagged, and each of the two lines is shown only when it has content.
	 */
	private void populateTagInfo(Collection<? extends Tag> tags) {
		pbWhenWhere.setVisibility(View.GONE);
		pbWho.setVisibility(View.GONE);
		populateWhenWhere(TagUtil.findWhereTag(tags));

		TagUtil.WhoResults whoResults = TagUtil.findWhoTags(Host.getInstance().getUser(), tags);
		if (whoResults.getUserTag() == null && whoResults.getOtherWhoTags().isEmpty()) {
			tvWhoLabel.setVisibility(View.GONE);
			tvWhoOther.setVisibility(View.GONE);
			tvWhoYou.setVisibility(View.GONE);
		} else {
			tvWhoLabel.setVisibility(View.VISIBLE);

			if (whoResults.getUserTag() == null) {
				tvWhoYou.setVisibility(View.GONE);
			} else {
				tvWhoYou.setVisibility(View.VISIBLE);
				tvWhoYou.setText(getWhoYouText(whoResults.getUserTag(), whoResults.getOtherWhoTags().size() > 0));
			}

			if (whoResults.getOtherWhoTags().size() == 0) {
				tvWhoOther.setVisibility(View.GONE);
			} else {
				tvWhoOther.setVisibility(View.VISIBLE);
				tvWhoOther.setText(TagUtil.buildTagString(whoResults.getOtherWhoTags()));
			}
		}
	}

	/**
	 * Null and empty titles both hide the title view.
	 */
	private void populateTitle() {
		String title = MediaUtil.getMediaTitle(media);

		if (title == null || title.length() == 0) {
			tvMediaTitle.setVisibility(View.GONE);
		} else {
			tvMediaTitle.setVisibility(View.VISIBLE);
			tvMediaTitle.setText(title);
		}
	}

	/**
	 * Only the profile picture is used from the user info; a failed lookup leaves the view as it
	 * is.
	 */
	private void populateUserInfo(UserGetInfoTask task) {
		if (!asyncTaskManager.isCurrent(task)) {
			logger.warn("populatUserInfo: task != userGetInfoTask");
		} else {
			asyncTaskManager.remove(task);

			if (task.isSuccess()) {
				profileImageSource.handleImageView(ivProfile, task.getUserInfo().getProfilePicUrl());
			}
		}
	}

	/**
	 * Uses the current media field for the age part, so calling this after media is replaced
	 * updates the date shown.
	 */
	private void populateWhenWhere(Tag whereTag) {
		String text = getWhenWhereText(media, whereTag);

		if (text == null) {
			tvWhenWhere.setVisibility(View.GONE);
		} else {
			tvWhenWhere.setVisibility(View.VISIBLE);
			tvWhenWhere.setText(text);
		}
	}

	/**
	 * mode keeps whatever was set before unless the intent carries a non-null mode string, and
	 * startMode is DEFAULT without one. A native share that ran replaces the start messages;
	 * otherwise they are shown.
	 */
	private void processMode() {
		Mode startMode;
		Intent intent = getIntent();

		if (mode == null) {
			mode = Mode.DEFAULT;
		}

		startMode = Mode.DEFAULT;
		if (intent.hasExtra(EXTRA_MODE)) {
			String modeStr = intent.getStringExtra(EXTRA_MODE);

			if (modeStr != null) {
				startMode = Mode.valueOf(modeStr);
				mode = startMode;
			}
		}

		if (!doNativeShare(startMode)) {
			doStartMessaging(startMode);
		}
	}

	/**
	 * Removing the mode extra stops a later onStart from showing these messages again. Pending
	 * rewards win over the flattery toast in POST_SHARE, and a DEFAULT start for a signed-in
	 * user's workable snap warns that it is not ready.
	 */
	private void doStartMessaging(Mode startMode) {
		getIntent().removeExtra(EXTRA_MODE);

		if (startMode == Mode.POST_SHARE && RewardManager.INSTANCE.hasRewardsForPickUp()) {
			showDialogFragment(DIALOG_SHARE_FINISHED);
		} else if (startMode == Mode.DEFAULT && Host.isLoggedIn() && snap != null && SnapsBO.isWorkable(snap.jobStatus)) {
			toastSnapNotReady();
		} else if (startMode == Mode.POST_SHARE) {
			toastRandomFlattery();
		}
	}

	/**
	 * The chooser opens only for a snap in POST_SHARE mode when the extra is true, and the extra
	 * is cleared every time. If starting the chooser throws, the start messages are shown here and
	 * true is still returned so processMode does not show them twice.
	 */
	private boolean doNativeShare(Mode startMode) {
		Intent intent = getIntent();
		boolean doNative = startMode != Mode.POST_SHARE ? false :
			intent.hasExtra(EXTRA_LAUNCH_NATIVE_SHARE) &&
			intent.getBooleanExtra(EXTRA_LAUNCH_NATIVE_SHARE, false)
		;
		boolean didNative = false;
		
		intent.removeExtra(EXTRA_LAUNCH_NATIVE_SHARE);
		
		if(doNative && snap != null) {
			SnapbucketTracking.event("user_share_native");
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			ShareMessageBuilder.buildEmailSnapShareIntent(this, shareIntent, snap, media);
			
			try {
				startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_email_title)));
				didNative = true;
			} catch(Exception e) {
				toastNativeShareUnavailable();
				doStartMessaging(startMode);
				didNative = true;
			}
		}
		
		return didNative;
	}
	
	private void registerLikeCountClickListener() {
		tvLikeCount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onLikeClick();
			}
		
		});
	}

	/**
	 * A like already running blocks a second one. The dialog is shown before the task starts so
	 * that cancelling it always finds the task.
	 */
	private void sendLike() {
		if (!asyncTaskManager.hasTask(MediaLikeAddTask.class)) {
			SnapbucketTracking.event("like");

			MediaLikeAddTask task = new MediaLikeAddTask(Host.getInstance().getUser(), media);
			task.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {
				
				@Override
				public void onPostExecute(SimpleAsyncTask task) {
					onMediaLikeAddTaskComplete((MediaLikeAddTask) task);
				};

				@Override
				public void onCancelled(SimpleAsyncTask task) {
					onMediaLikeAddTaskComplete((MediaLikeAddTask) task);
				}

			});

			showDialogFragment(DIALOG_LIKING);
			asyncTaskManager.addAndRun(task);
		}
	}

	/**
	 * Same guard and ordering as sendLike, for MediaLikeDeleteTask.
	 */
	private void sendUnlike() {
		if (!asyncTaskManager.hasTask(MediaLikeDeleteTask.class)) {
			SnapbucketTracking.event("unlike");

			MediaLikeDeleteTask task = new MediaLikeDeleteTask(Host.getInstance().getUser(), media);
			task.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {
				
				@Override
				public void onPostExecute(SimpleAsyncTask task) {
					onMediaLikeDeleteTaskComplete((MediaLikeDeleteTask) task);
				};

				@Override
				public void onCancelled(SimpleAsyncTask task) {
					onMediaLikeDeleteTaskComplete((MediaLikeDeleteTask) task);
				}

			});

			showDialogFragment(DIALOG_UNLIKING);
			asyncTaskManager.addAndRun(task);
		}
	}

	/**
	 * Keeps the stored count and the label in step; the like and unlike completions add to or
	 * subtract from this stored value.
	 */
	private void setCurrentLikeCount(int likeCount) {
		currentLikeCount = likeCount;
		tvLikeCount.setText(String.valueOf(likeCount));
	}

	private void setShareActionEnabled(boolean enabled) {
		nbNav.setForwardButtonEnabled(enabled);
	}

	/**
	 * Setting a non-null value lets the like menu item and onLikeClick act, and the icon is
	 * switched to match.
	 */
	private void setUserLikes(boolean userLikes) {
		this.userLikes = new Boolean(userLikes);

		if (userLikes) {
			tvLikeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_like_selected, 0, 0, 0);
		} else {
			tvLikeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_like, 0, 0, 0);
		}
	}

	private void toastRetryFailed() {
		Toast toast = Toast.makeText(this, R.string.media_detail_toast_retry_failed_text, Toast.LENGTH_LONG);
		toast.show();
	}

	private void toastSnapNotReady() {
		Toast toast = Toast.makeText(this, R.string.media_detail_toast_snap_not_ready_text, Toast.LENGTH_LONG);
		toast.show();
	}

	private void toastNativeShareUnavailable() {
		Toast toast = Toast.makeText(this, R.string.media_detail_toast_native_share_error, Toast.LENGTH_LONG);
		toast.show();
	}

	private void toastRandomFlattery() {
		Toast toast = Toast.makeText(this, SnapbucketApp.getRandomUserFlattery(this), Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Pages comments through CommentPageFetcher, fills the header's comment count whenever data
	 * changes, and renders rows using the activity's click handlers.
	 */
	private class CommentAdapter extends PagedDataAdapter<Comment, RowData> {

		private final Logger logger = LoggerFactory.getLogger(CommentAdapter.class);

		private ImageSource<String> profileImageSource;

		private int rowDarkColor;
		private int rowLightColor;

		/**
		 * One shared listener serves every row. It finds the row through the tag that newView sets
		 * on the profile image under R.id.iv_commenter_profile.
		 */
		private View.OnClickListener profileImageOnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RowData rowData = (RowData) v.getTag(R.id.iv_commenter_profile);

				onUsernameClick(SOURCE_COMMENT, rowData.data.getContributorUsername());
			}
		
		};

		public CommentAdapter(Context context, PageFetcher<Comment> pageFetcher, ImageSource<String> profileImageSource) {
			super(context, pageFetcher);

			this.profileImageSource = profileImageSource;

			rowDarkColor = context.getResources().getColor(R.color.list_row_dark);
			rowLightColor = context.getResources().getColor(R.color.list_row_light);
		}

		/**
		 * Counts are left as they are when the data source reports an error, so a failed load does
		 * not overwrite the last good numbers.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			if (!dataSource.isError()) {
				tvCommentCount.setText(String.valueOf(dataSource.getCount()));
				tvCommentsLabel.setText(getString(R.string.media_detail_comments_label_text_count, dataSource.getCount()));
			}
		}

		@Override
		protected Logger getLogger() {
			return logger;
		}

		/**
		 * The row data is stored both on the row view and on the profile image, so rows can be
		 * reused and the shared click listener can find the comment. LinkMovementMethod makes the
		 * username span in the comment text clickable.
		 */
		@Override
		protected View newView(Context context, ViewGroup parent, int position) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View convertView = inflater.inflate(R.layout.media_detail_comment_row, parent, false);
			RowData rowData = new RowData();

			rowData.vContainer = convertView.findViewById(R.id.rl_root);
			rowData.ivCommenterProfile = (android.widget.ImageView) convertView.findViewById(R.id.iv_commenter_profile);
			rowData.tvComment = (TextView) convertView.findViewById(R.id.tv_comment);
			rowData.tvCommentAge = (TextView) convertView.findViewById(R.id.tv_comment_age);

			rowData.ivCommenterProfile.setOnClickListener(profileImageOnClickListener);
			rowData.tvComment.setMovementMethod(LinkMovementMethod.getInstance());

			convertView.setTag(rowData);
			rowData.ivCommenterProfile.setTag(R.id.iv_commenter_profile, rowData);

			return convertView;
		}

		/**
		 * Rows alternate colours by position: even rows dark, odd rows light.
		 */
		@Override
		protected void renderCommon(RowData rowData) {
			rowData.vContainer.setBackgroundColor(rowData.position % 2 == 0 ? rowDarkColor : rowLightColor);
		}

		@Override
		protected void renderLoadFailure(RowData rowData) {
			rowData.tvComment.setText("Comment failed to load!");
			rowData.ivCommenterProfile.setImageBitmap(profileImageSource.getPlaceholder());
		}

		@Override
		protected void renderLoading(RowData rowData) {
			rowData.tvComment.setText("Loading...");
			rowData.ivCommenterProfile.setImageBitmap(profileImageSource.getPlaceholder());
		}

		/**
		 * The age is clamped at zero so a comment dated ahead of the device clock does not show a
		 * negative duration.
		 */
		@Override
		protected void renderData(RowData rowData) {
			Comment comment = rowData.data;
			long age = Math.max(0, System.currentTimeMillis() - comment.getDate().getTime());

			rowData.tvComment.setText(getCommentText(comment));
			rowData.tvCommentAge.setText(getString(R.string.common_time_duration, TimeUtils.getDurationString(age)));
			profileImageSource.handleImageView(
				rowData.ivCommenterProfile, 
				comment.getContributorProfilePictureUrl()
			);
		}
	}

	/**
	 * Per-row view holder; data and position come from BaseRowData.
	 */
	private static class RowData extends BaseRowData<Comment> {

		public View vContainer;
		public android.widget.ImageView ivCommenterProfile;
		public TextView tvComment;
		public TextView tvCommentAge;

	}

	/**
	 * Each page builds a new strategy for the current media field, so the fetcher has to run after
	 * media is set. The offset is the page times the page size, for example page 2 of 20 starts at
	 * offset 40.
	 */
	private class CommentPageFetcher extends StrategyPageFetcher<Comment, MediaCommentsStrategy> {

		private final Logger logger = LoggerFactory.getLogger(CommentPageFetcher.class);

		@Override
		protected MediaCommentsStrategy createStrategy(int page, Object pageStartId, int perPage) {
			MediaCommentsStrategy strategy = new MediaCommentsStrategy(Host.getInstance().getUser(), media);
			strategy.setOffset(page * perPage);
			strategy.setPerPage(perPage);

			return strategy;
		}

		@Override
		protected Logger getLogger() {
			return logger;
		}

		@Override
		protected List<Comment> getResults(MediaCommentsStrategy strategy) {
			return strategy.getComments();
		}

		@Override
		protected int getTotalCount(MediaCommentsStrategy strategy) {
			return strategy.getTotalCount();
		}

	}

	/**
	 * Closing the rewards dialog still gives the not-ready warning for a signed-in user's workable
	 * snap, matching the DEFAULT branch of doStartMessaging.
	 */
	private class MDShareFinishedDialogListener implements ShareFinishedDialog.ShareFinishedDialogListener {

		@Override
		public void onCloseClicked() {
			removeDialogFragment(DIALOG_SHARE_FINISHED);

			if (Host.isLoggedIn() && snap != null && SnapsBO.isWorkable(snap.jobStatus)) {
				toastSnapNotReady();
			}
		}

	}

}
