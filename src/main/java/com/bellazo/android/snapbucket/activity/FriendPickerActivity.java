/*
 * Hosts FriendPickerFragment and returns the chosen friends to the caller as a Serializable
 * "friends" extra with RESULT_OK, or returns RESULT_CANCELED. It only works when Facebook is
 * configured. onStart wires the fragment to Facebook and a result listener, then asks the
 * SharingServiceProvider to refresh. onServicesRefreshed repeats that wiring when the refresh
 * completes, or at once if no unfinished refresh task is returned. If Facebook is not configured,
 * the activity finishes. The static doFriendInvite builds a Facebook share from string resources,
 * shows a progress dialog by id and runs a MediaShareTask whose completion goes to the caller's
 * listener.
 */
package com.bellazo.android.snapbucket.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.dialog.DialogPresenter;
import com.bellazo.android.commons.share.SharingService;
import com.bellazo.android.commons.share.SharingServiceProvider;
import com.bellazo.android.commons.task.MediaShareTask;
import com.bellazo.android.commons.utils.DefaultSimpleAsyncTaskListener;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.commons.utils.SimpleAsyncTaskListener;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.fragment.FriendPickerFragment;
import com.bellazo.android.snapbucket.gaming.InviteFriendsRewardRule;
import com.bellazo.api.service.MediaShareStrategy;
import com.bellazo.api.service.model.Friend;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.ShareAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity for picking friends.
 */
public class FriendPickerActivity extends BaseSnapbucketFragmentActivity {

    private static final Logger logger = LoggerFactory.getLogger(FriendPickerActivity.class);

    private static final String SOURCE = "friend_picker";

    /**
     * Opens the picker with no preselected friends; the result comes back under requestCode.
     */
    public static void startActivityForResult(Activity activity, String source, int requestCode) {
        activity.startActivityForResult(FriendPickerFragment.makeIntent(activity, FriendPickerActivity.class, source), requestCode);
    }

    /**
     * Same, but the picker starts with the given friends already chosen.
     */
    public static void startActivityForResult(Activity activity, String source, int requestCode, List<Friend> previouslySelectedFriends) {
        activity.startActivityForResult(FriendPickerFragment.makeIntent(activity, FriendPickerActivity.class, source,
            previouslySelectedFriends), requestCode);
    }

    /**
     * Also sets the picker's title and description from the given string resource ids.
     */
    public static void startActivityForResult(Activity activity, String source, int requestCode, List<Friend> previouslySelectedFriends,
        int titleTextId, int descriptionTextId) {
        activity.startActivityForResult(FriendPickerFragment.makeIntent(activity, FriendPickerActivity.class, source,
            previouslySelectedFriends, titleTextId, descriptionTextId), requestCode);
    }

    @Override
    public String getSourceTrackingEvent() {
        return "goto_friend_picker";
    }

    @Override
    public String getSource() {
        return SOURCE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_picker);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment is declared in the friend_picker layout, so it is looked up after
        // setContentView.
        final FriendPickerFragment fragment = (FriendPickerFragment)getSupportFragmentManager().findFragmentById(R.id.f_friend_picker);

        // Checked here before the refresh and again in onServicesRefreshed after it.
        if (SharingService.FACEBOOK.isConfigured()) {
            logger.debug("Setting sharing services.");
            fragment.setSharingServices(new SharingService[] {SharingService.FACEBOOK});

            fragment.setFriendPickerFragmentListener(new FriendPickerFragment.FriendPickerFragmentListener() {
                @Override
                public void onFriendsSelected(List<Friend> friendsEmail) {
                    Intent intent = new Intent();
                    // The cast requires the list the fragment delivers to be Serializable, as an
                    // ArrayList is.
                    intent.putExtra("friends", (Serializable) friendsEmail);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onCancelled() {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

            // A finished refresh rewires the fragment through onServicesRefreshed, and a cancelled
            // refresh closes the activity.
            SimpleAsyncTaskListener saListener = new DefaultSimpleAsyncTaskListener() {
                @Override
                public void onPostExecute(SimpleAsyncTask task) {
                    onServicesRefreshed();
                }

                @Override
                public void onCancelled(SimpleAsyncTask task) {
                    finish();
                }
            };

            SharingServiceProvider service = SharingServiceProvider.getInstance(this, Host.getInstance().getUser());

            SimpleAsyncTask task = service.refresh(true, saListener);

            // With no task, or one already finished, the callback is invoked directly so the
            // fragment gets set up without waiting.
            if (task == null || task.isFinished()) {
                onServicesRefreshed();
            }
        } else {
            finish();
        }
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Shares an invitation with the given friends through Facebook, showing the given progress dialog while
     * the request runs.
     *
     * @param activity - The activity that owns the invitation request.
     * @param callbackListener - The callback that will be fired when the invitation request is completed.
     * @param progressDialog - The ID of the progress bar dialog that should be shown while the invitation
     * request is in progress.
     * @param invitees - The friends that should be invited via this invitation request.
     * @return the started invitation task, or null if there are no invitees.
     */
    public static MediaShareTask doFriendInvite(Activity activity, final DefaultSimpleAsyncTaskListener callbackListener,
                                                int progressDialog, List<Friend> invitees) {

        MediaShareTask invitationTask = null;
        // A null or empty list returns null without showing a dialog or counting a reward.
        if (invitees != null && !(invitees.isEmpty())) {

            // For the invite friends reward rule
            InviteFriendsRewardRule.inviteFriendsCompleted(invitees.size());

            String actionTitle = activity.getString(R.string.invitation_action_title);
            String actionUrl = activity.getString(R.string.invitation_action_url);
            String mediaUrl = activity.getString(R.string.invitation_media_url);
            // The invitation text includes the configured Facebook account name.
            String message = activity.getString(R.string.invitation_message, SharingService.FACEBOOK.getAccountName());
            String linkName = activity.getString(R.string.invitation_link_name);
            String caption = activity.getString(R.string.invitation_caption);

            List<String> services = new ArrayList<String>(1);
            services.add(SharingService.FACEBOOK.getServiceName());

            List<ShareAction> actions = new ArrayList<ShareAction>(1);
            actions.add(new ShareAction(actionTitle, actionUrl));

            Media media = new Media();
            media.setBrowseUrl(mediaUrl);

            MediaShareStrategy shareStrat = new MediaShareStrategy(Host.getInstance().getUser(), media, message);
            shareStrat.setFriends(invitees);
            shareStrat.setLinkName(linkName);
            // The same actionUrl serves as both the link URL and the target of the single
            // ShareAction.
            shareStrat.setLinkUrl(actionUrl);
            shareStrat.setCaption(caption);
            shareStrat.addServices(services);
            shareStrat.setActions(actions);

            // Uses the presenter's dialog API with an empty Bundle when available, otherwise the
            // activity's showDialog; this method never dismisses that dialog.
            if (activity instanceof DialogPresenter) {
                ((DialogPresenter) activity).showPresenterDialog(progressDialog, new Bundle());
            } else {
                activity.showDialog(progressDialog);
            }
            invitationTask = new MediaShareTask(Host.getInstance().getUser(), shareStrat);
            // The caller's listener receives the task's completion; the task is also returned so
            // the caller can keep or cancel it.
            invitationTask.setSimpleAsyncTaskListener(callbackListener);

            invitationTask.run();
        }

        return invitationTask;
    }


    /**
     * Repeats the fragment wiring from onStart once the sharing services have refreshed, and
     * finishes if Facebook is no longer configured.
     */
    private void onServicesRefreshed() {
        final FriendPickerFragment fragment = (FriendPickerFragment)getSupportFragmentManager().findFragmentById(R.id.f_friend_picker);
        if (SharingService.FACEBOOK.isConfigured()) {
            logger.debug("Setting sharing services.");
            fragment.setSharingServices(new SharingService[] {SharingService.FACEBOOK});

            fragment.setFriendPickerFragmentListener(new FriendPickerFragment.FriendPickerFragmentListener() {
                @Override
                public void onFriendsSelected(List<Friend> friendsEmail) {
                    Intent intent = new Intent();
                    intent.putExtra("friends", (Serializable) friendsEmail);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onCancelled() {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        } else {
            finish();
        }
    }
}
