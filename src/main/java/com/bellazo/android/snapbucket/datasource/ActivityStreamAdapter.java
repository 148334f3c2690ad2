/*
 * Renders each Activity of a paged activity stream as a list row: a user row for FOLLOW events and
 * a snap row for every other type. newView inflates one layout that holds both variants and keeps
 * their views in an ActivityStreamRowData tag. renderCommon stripes the background, and then one
 * of renderLoading, renderLoadFailure or renderData hides all children and shows the matching
 * part. For data rows, a string resource is filled with tokenized, abbreviated usernames. Each
 * username and the active-user markers then get clickable spans that call the subclass's
 * onUsernameClick. Images come from the shared profile-picture cache or the public thumbnail
 * cache.
 */
package com.bellazo.android.snapbucket.datasource;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.android.commons.cache.ProfilePicCache;
import com.bellazo.android.commons.cache.ThumbCache;
import com.bellazo.android.commons.data.DynamicPagedDataSource;
import com.bellazo.android.commons.data.PageFetcher;
import com.bellazo.android.commons.data.PagedDataSource;
import com.bellazo.android.commons.utils.SpannableUtils;
import com.bellazo.android.commons.utils.TimeUtils;
import com.bellazo.android.commons.utils.ViewUtils;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.util.SBClickableSpan;
import com.bellazo.android.snapbucket.util.SBSpanUtils;
import com.bellazo.api.service.model.Activity;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter for the activity stream. Shows follow events and snap events with
 * clickable usernames.
 */
public abstract class ActivityStreamAdapter extends
		PagedDataAdapter<Activity, ActivityStreamRowData> {

	/**
	 * Result of getSnapDetails. focus is the activity object whose type picks the image source and
	 * whether the media title shows. countSrc supplies the like and comment counts. message is the
	 * finished title with its spans.
	 */
	private class SnapDetails {
		Activity.ActivityItem<?> focus;
		Activity.ActivityItem<?> countSrc;
		CharSequence message;

		public SnapDetails(Activity.ActivityItem<?> focus,
				Activity.ActivityItem<?> countSrc, CharSequence message) {
			super();
			this.focus = focus;
			this.countSrc = countSrc;
			this.message = message;
		}
	}

	/**
	 * Longer usernames are shortened by StringUtils.abbreviate. For example, a 26-character name
	 * becomes its first 17 characters plus "...", 20 characters in all.
	 */
	private static final int USERNAME_MAX_LENGTH = 20;
	/**
	 * setActiveUserSpans looks for this marker. While the marker appears in the message,
	 * SpannableUtils.setSpanBetweenTokens is called to attach a span that reports the active
	 * username.
	 */
	private static final String TOKEN_ACTIVE_USER = "*";

	/**
	 * Keeps three forms of one username: the full name for click callbacks, the abbreviated name
	 * for display, and the tokenized display name used as a format argument in message strings.
	 */
	private class UsernameInfo {

		String fullUsername;
		String displayUsername;
		String tokenizedUsername;

		public UsernameInfo(String fullUsername) {
			this.fullUsername = fullUsername;
			this.displayUsername = StringUtils.abbreviate(fullUsername,
					USERNAME_MAX_LENGTH);
			// Built from displayUsername rather than fullUsername, so the text shows the shortened
			// form while a click still reports the full name.
			this.tokenizedUsername = SBSpanUtils.tokenize(displayUsername);
		}

	}

	private static final Logger logger = LoggerFactory
			.getLogger(ActivityStreamAdapter.class);

    /**
     * Thumbnail box in pixels, read from dimension resources. renderSnap passes its width and
     * height to getOptimalUrl.
     */
    private Rect thumbnailSize;
    private int rowDarkColor;
    private int rowLightColor;
    private ProfilePicCache profileCache;
    private ThumbCache thumbCache;

    private LayoutInflater inflater;

    /**
     * Receives the full, unabbreviated username whenever a clickable name in any row is tapped.
     * Subclasses supply the action.
     */
    public abstract void onUsernameClick(String username);

    /**
     * Resolves the caches, inflater, thumbnail size and row colours once, so per-row rendering
     * does no resource lookups.
     */
    public ActivityStreamAdapter(Context context,
            ActivityStreamPageFetcher pageFetcher) {
        super(context, pageFetcher);
        profileCache = CacheManager.getProfilePicCache();
        thumbCache = CacheManager.getThumbCache(CacheManager.CacheContext.PUBLIC);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        thumbnailSize = new Rect(
                0,
                0,
                context.getResources().getDimensionPixelSize(
                        R.dimen.media_list_thumbnail_width),
                context.getResources().getDimensionPixelSize(
                        R.dimen.media_list_thumbnail_height));

        rowDarkColor = context.getResources().getColor(R.color.list_row_dark);
        rowLightColor = context.getResources().getColor(R.color.list_row_light);
    }

    @Override
    protected PagedDataSource<Activity> createDataSource(
            PageFetcher<Activity> pageFetcher,
            PagedDataSource.Listener<Activity> listener) {
        // Pages are loaded through a DynamicPagedDataSource sized by the base adapter's page cache
        // size and page size. The stream fetcher reports no fixed total count.
        return new DynamicPagedDataSource<Activity>(getPageCacheSize(),
                getPageSize(), pageFetcher, listener);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected View newView(Context context, ViewGroup parent, int forGroupId) {
        // One layout serves both row kinds. renderData toggles the follow and snap sub-layouts, so
        // a view can be reused across activity types.
        View view = inflater.inflate(R.layout.activity_detail_row, null);

        ActivityStreamRowData rowData = new ActivityStreamRowData();
        // The holder is stored as the view's tag so it stays with the view when the view is
        // reused.
        view.setTag(rowData);

        rowData.vgParent = (ViewGroup) view;
        rowData.pbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);
        rowData.tvLoadFailed = (TextView) view
                .findViewById(R.id.tv_load_failed);

        rowData.detailSnap = new ActivityStreamRowData.DetailSnap();
        rowData.detailSnap.root = (RelativeLayout) view
                .findViewById(R.id.i_detail_snap);
        rowData.detailSnap.tvTitle = (TextView) rowData.detailSnap.root
                .findViewById(R.id.tv_activity_title);
        rowData.detailSnap.tvMediaTitle = (TextView) rowData.detailSnap.root
                .findViewById(R.id.tv_media_title);
        rowData.detailSnap.tvMediaLikes = (TextView) rowData.detailSnap.root
                .findViewById(R.id.tv_media_likes);
        rowData.detailSnap.tvMediaComments = (TextView) rowData.detailSnap.root
                .findViewById(R.id.tv_media_comments);
        rowData.detailSnap.tvMediaTime = (TextView) rowData.detailSnap.root
                .findViewById(R.id.tv_media_time);
        rowData.detailSnap.ivSnap = (ImageView) rowData.detailSnap.root
                .findViewById(R.id.iv_snap);

        rowData.detailUser = new ActivityStreamRowData.DetailUser();
        rowData.detailUser.root = (LinearLayout) view
                .findViewById(R.id.i_detail_user);
        rowData.detailUser.ivProfilePic = (ImageView) rowData.detailUser.root
                .findViewById(R.id.iv_snap);
        rowData.detailUser.tvEvent = (TextView) rowData.detailUser.root
                .findViewById(R.id.tv_event);
        rowData.detailUser.tvMediaTime = (TextView) rowData.detailUser.root
                .findViewById(R.id.tv_media_time);

        return view;
    }

    @Override
    protected void renderCommon(ActivityStreamRowData rowData) {
        // Even positions get the dark colour and odd positions the light one; rows 0, 1 and 2 are
        // dark, light and dark.
        if (rowData.position % 2 == 0) {
            rowData.vgParent.setBackgroundColor(rowDarkColor);
        } else {
            rowData.vgParent.setBackgroundColor(rowLightColor);
        }
    }

    @Override
    protected void renderLoadFailure(ActivityStreamRowData rowData) {
        // Hides every child first, so only the failure text remains, whatever this reused view
        // showed before.
        ViewUtils.setChildrenVisbility(rowData.vgParent, View.GONE);
        rowData.tvLoadFailed.setVisibility(View.VISIBLE);
    }

    @Override
    protected void renderLoading(ActivityStreamRowData rowData) {
        ViewUtils.setChildrenVisbility(rowData.vgParent, View.GONE);
        rowData.pbLoading.setVisibility(View.VISIBLE);
    }

    @Override
    protected void renderData(ActivityStreamRowData rowData) {
        // Clears any loading or failure views left from an earlier state. Both detail roots are
        // hidden again explicitly, and the render method for the type then shows exactly one of
        // them.
        ViewUtils.setChildrenVisbility(rowData.vgParent, View.GONE);
        
        rowData.detailSnap.root.setVisibility(View.GONE);
        rowData.detailUser.root.setVisibility(View.GONE);
        // FOLLOW is the only type with a user row. UPLOAD, COMMENT, LIKE and any other type go to
        // renderSnap.
        switch (rowData.data.getType()) {
        case FOLLOW:
            renderFollowing(rowData);
            break;
        default:
            renderSnap(rowData);
            break;
        }
    }

    /**
     * Builds the follow message in one of three forms: the active user followed someone, someone
     * followed the active user, or one other user followed another. actorIsUser compares against
     * the actor, while targetIsUser compares against the target's owner.
     */
    private void renderFollowing(ActivityStreamRowData rowData) {
        Activity activity = rowData.data;

        Activity.ActivityItem<?> actor = activity.getActor();
        Activity.ActivityItem<?> target = activity.getTarget();
        Activity.ActivityItem<?> targetOwner = activity.getTargetOwner();

        rowData.detailUser.root.setVisibility(View.VISIBLE);
        ImageView ivProfilePic = rowData.detailUser.ivProfilePic;
        TextView tvEvent = rowData.detailUser.tvEvent;
        TextView tvMediaTime = rowData.detailUser.tvMediaTime;

        final UsernameInfo actorUsername = new UsernameInfo(
                actor.getUsername());
        final UsernameInfo targetUsername = new UsernameInfo(
                target.getUsername());

        // Username of the signed-in user. equals is called on it, so it must be non-null here.
        String activeUsername = Host.getInstance().getUsername();

        boolean actorIsUser = activeUsername.equals(actor.getUsername());
        boolean targetIsUser = activeUsername.equals(targetOwner
                .getUsername());

        // The spans capture the final UsernameInfo objects, so a tap reports the full name even
        // though the text shows the abbreviated one.
        ClickableSpan actorSpan = new SBClickableSpan() {
            @Override
            public void onClick(View widget) {
                onUsernameClick(actorUsername.fullUsername);
            }
        };

        ClickableSpan targetSpan = new SBClickableSpan() {
            @Override
            public void onClick(View widget) {
                onUsernameClick(targetUsername.fullUsername);
            }
        };

        CharSequence followingMsg;
        // The actor check wins when both checks are true, so a user following their own item gets
        // the first-person message.
        if (actorIsUser) {
            // They followed somebody else.
            followingMsg = context
                    .getString(
                            R.string.activity_detail_first_person_following_other,
                            targetUsername.tokenizedUsername);
            followingMsg = SBSpanUtils.makeClickableText(followingMsg,
                    targetSpan);
        } else {
            // Followed by somebody else.
            if (targetIsUser) {
                followingMsg = context
                        .getString(
                                R.string.activity_detail_first_degree_following,
                                actorUsername.tokenizedUsername);
                followingMsg = SBSpanUtils.makeClickableText(followingMsg,
                        actorSpan);
            } else {
                followingMsg = context
                        .getString(
                                R.string.activity_detail_second_degree_following,
                                actorUsername.tokenizedUsername,
                                targetUsername.tokenizedUsername);
                // Spans are applied in actor-then-target order, the same order as the two format
                // arguments above.
                followingMsg = SBSpanUtils.makeClickableText(followingMsg,
                        actorSpan);
                followingMsg = SBSpanUtils.makeClickableText(followingMsg,
                        targetSpan);
            }
        }

        // Runs last, on the fully formatted text, so any active-user markers in it also become
        // clickable.
        followingMsg = setActiveUserSpans(activeUsername, followingMsg);

        // LinkMovementMethod makes the ClickableSpans respond to taps. setMovementMethod also
        // turns focusable and clickable on, so they are reset to false after it, and that order
        // matters.
        tvEvent.setMovementMethod(LinkMovementMethod.getInstance());
        tvEvent.setFocusable(false);
        tvEvent.setClickable(false);
        tvEvent.setText(followingMsg);

        profileCache.handleImageView(ivProfilePic, activity.getActor()
                .getMobileMediaUrl());

        // Age in milliseconds from the activity timestamp to now; an event 90 seconds old gives
        // 90000, which TimeUtils formats into the duration string.
        long duration = System.currentTimeMillis() - activity.getTimestamp();
        tvMediaTime.setText(context.getString(R.string.common_time_duration,
                TimeUtils.getDurationString(duration)));
    }

    /**
     * Fills the snap row for UPLOAD, COMMENT, LIKE and other non-follow activities, using the
     * values chosen by getSnapDetails.
     */
    private void renderSnap(ActivityStreamRowData rowData) {
        rowData.detailSnap.root.setVisibility(View.VISIBLE);
        TextView tvTitle = rowData.detailSnap.tvTitle;
        TextView tvMediaTitle = rowData.detailSnap.tvMediaTitle;
        TextView tvMediaLikes = rowData.detailSnap.tvMediaLikes;
        TextView tvMediaComments = rowData.detailSnap.tvMediaComments;
        TextView tvMediaTime = rowData.detailSnap.tvMediaTime;

        ImageView ivSnap = rowData.detailSnap.ivSnap;

        // Clears every text and the image first, so a reused row shows nothing stale while the
        // caches load.
        tvTitle.setText(null);
        tvMediaTitle.setText(null);
        tvMediaLikes.setText(null);
        tvMediaComments.setText(null);
        tvMediaTime.setText(null);
        ivSnap.setImageDrawable(null);

        Activity activity = rowData.data;

        SnapDetails snapDetails = getSnapDetails(activity);

        tvTitle.setMovementMethod(LinkMovementMethod.getInstance());
        tvTitle.setFocusable(false);
        tvTitle.setClickable(false);
        tvTitle.setText(snapDetails.message);
        // When the focus item is a LIKE, the title view is hidden. The other branch makes it
        // visible again because a reused row keeps its earlier visibility.
        if (snapDetails.focus.getType() == Activity.ItemType.LIKE) {
            // Don't display media title in "liked" case.
            tvMediaTitle.setVisibility(View.GONE);
        } else {
            tvMediaTitle.setVisibility(View.VISIBLE);
            tvMediaTitle.setText(snapDetails.focus.getTitle());
        }
        // Counts come from countSrc: the object for UPLOAD, and the target for every other type.
        tvMediaLikes.setText(Integer.toString(snapDetails.countSrc
                .getLikesCount()));
        tvMediaComments.setText(Integer.toString(snapDetails.countSrc
                .getCommentCount()));

        // USER focus items show a profile picture. All other items are treated as media and use
        // the URL that getOptimalUrl returns for thumbnailSize.
        if (snapDetails.focus.getType() == Activity.ItemType.USER) {
            // Use profile pic for user events.
            profileCache.handleImageView(ivSnap,
                    snapDetails.focus.getMobileMediaUrl());
        } else {
            thumbCache
                    .handleImageView(ivSnap, snapDetails.focus
                            .getMedia()
                            .getOptimalUrl(thumbnailSize.width(),
                                    thumbnailSize.height()));
        }

        long duration = System.currentTimeMillis() - activity.getTimestamp();
        tvMediaTime.setText(context.getString(R.string.common_time_duration,
                TimeUtils.getDurationString(duration)));
    }

    /**
     * The clickable spans for usernames are attached in the same order as the format arguments,
     * and the active-user markers are handled last.
     */
    private SnapDetails getSnapDetails(final Activity activity) {
        // Picks the message template and the usernames to fill into it,
        // depending on the activity type and whether the active user is the
        // actor and/or the target.

        Activity.ActivityItem<?> actor = activity.getActor();
        Activity.ActivityItem<?> target = activity.getTarget();
        Activity.ActivityItem<?> targetOwner = activity.getTargetOwner();
        Activity.ActivityItem<?> focus = activity.getObject();

        Activity.ActivityItem<?> countSrc;

        // Uploads read counts from the object itself; every other type reads them from the target.
        if (activity.getType() == Activity.Type.UPLOAD) {
            countSrc = activity.getObject();
        } else {
            countSrc = activity.getTarget();
        }

        String activeUsername = Host.getInstance().getUsername();

        // Here targetIsUser compares against the target itself, while the messages name the target
        // owner.
        boolean targetIsUser = activeUsername.equals(target.getUsername());
        boolean actorIsUser = activeUsername.equals(actor.getUsername());

        int stringId = -1;

        String[] usernames = null;

        switch (activity.getType()) {

        case UPLOAD:
            if (actorIsUser) {
                // Uploaded something yourself
                stringId = R.string.activity_detail_first_person_upload;
                // An empty array means the first-person template gets no username arguments, so
                // the span loop below adds nothing.
                usernames = new String[] {};
            } else {
                // Somebody else uploaded something
                stringId = R.string.activity_detail_first_degree_upload;
                usernames = new String[] { actor.getUsername() };
            }
            break;

        case COMMENT:
            // The checks run in order: both true, then actor only, then target only, then neither.
            // For example, another user commenting on the active user's snap reaches the third
            // branch and names the actor.
            if (actorIsUser && targetIsUser) {
                // Commented on your own snap
                stringId = R.string.activity_detail_first_person_comment_own;
                usernames = new String[] {};
            } else if (actorIsUser && !targetIsUser) {
                // Commented on someone else's snap
                stringId = R.string.activity_detail_first_person_comment_other;
                usernames = new String[] { targetOwner.getUsername() };
            } else if (targetIsUser) {
                // Somebody else commented on your snap.
                stringId = R.string.activity_detail_first_degree_commented;
                usernames = new String[] { actor.getUsername() };
            } else {
                // Somebody else commented on someone else's snap.
                stringId = R.string.activity_detail_second_degree_commented;
                // Actor first, then target owner; the span loop attaches spans in this same order.
                usernames = new String[] { actor.getUsername(),
                        targetOwner.getUsername() };
            }
            break;
        case LIKE:
            if (actorIsUser && targetIsUser) {
                // Liked your own snap
                stringId = R.string.activity_detail_first_person_like_own;
                usernames = new String[] {};
            } else if (actorIsUser && !targetIsUser) {
                // Liked someone else's snap
                stringId = R.string.activity_detail_first_person_like_other;
                usernames = new String[] { targetOwner.getUsername() };
            } else if (targetIsUser) {
                // Somebody liked your snap.
                stringId = R.string.activity_detail_first_degree_liked;
                usernames = new String[] { actor.getUsername() };
            } else {
                // Somebody else liked someone else's snap.
                stringId = R.string.activity_detail_second_degree_liked;
                usernames = new String[] { actor.getUsername(),
                        targetOwner.getUsername() };
            }
            break;
        default:
            break;
        }

        // Each raw name is wrapped once, so the span loop can take fullUsername from the same
        // index as its tokenized argument.
        UsernameInfo usernameInfo[] = buildUsernameInfo(usernames);

        Object tokenizedUsernames[] = getTokenizedUsernames(usernameInfo);

        // The Object[] is passed as the varargs array, so format placeholder n receives
        // tokenizedUsernames[n-1].
        CharSequence message = context.getString(stringId,
                tokenizedUsernames);

        // Set up any token spans.
        for (int i = 0; i < tokenizedUsernames.length; i++) {
            // Need to have a final variable in order to access it from
            // the anonymous onClick function.
            final String username = usernameInfo[i].fullUsername;
            // Each call gets a new span bound to the name at index i, so spans are handed over in
            // argument order.
            message = SBSpanUtils.makeClickableText(
                    message, new SBClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            onUsernameClick(username);
                        }
                    });
        }

        message = setActiveUserSpans(activeUsername, message);

        return new SnapDetails(focus, countSrc, message);
    }

    /**
     * The loop test re-reads message.toString() after each call, so the loop ends once no "*"
     * remains in the text. Otherwise abortIndex stops it after the fifth call, and a text that
     * still holds a marker at that point is returned as it is.
     */
    private CharSequence setActiveUserSpans(final String activeUsername,
            CharSequence message) {
        // Handle every active-user token in the text, stopping after five
        // passes.
        int abortIndex = 0;
        while (message.toString().indexOf(TOKEN_ACTIVE_USER) > -1) {
            message = SpannableUtils.setSpanBetweenTokens(
                    message,
                    TOKEN_ACTIVE_USER,
                    SBSpanUtils.newTextSpans(new SBClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            onUsernameClick(activeUsername);
                        }

                    }));
            if (++abortIndex >= 5) {
                break;
            }
        }
        return message;
    }

    /**
     * Takes Object[] and calls toString on each element. An empty array gives an empty result.
     */
    private UsernameInfo[] buildUsernameInfo(Object[] usernames) {
        UsernameInfo[] usernameInfo = new ActivityStreamAdapter.UsernameInfo[usernames.length];
        for (int i = 0; i < usernames.length; i++) {
            usernameInfo[i] = new UsernameInfo(usernames[i].toString());
        }
        return usernameInfo;
    }

    /**
     * Copies each tokenizedUsername into an Object[] so the array can go straight to getString as
     * format arguments. Index j matches usernameInfo[j].
     */
    private Object[] getTokenizedUsernames(UsernameInfo[] usernameInfo) {
        Object[] tokenizedUsernames = new Object[usernameInfo.length];
        for (int j = 0; j < usernameInfo.length; j++) {
            tokenizedUsernames[j] = usernameInfo[j].tokenizedUsername;
        }
        return tokenizedUsernames;
    }

}
