/*
 * Runs the community screen as three tabs (activity, popular, following), each backed by a
 * fragment whose callbacks this activity turns into navigation to profiles, media details or the
 * Popular tab. Coming back from find-and-follow sets a flag, and onResume then shows a dialog
 * offering to invite Facebook friends. The friend picker's result is stored in onActivityResult
 * and acted on in onResume, which either starts a picker-supplied invite task or builds a Facebook
 * share task itself. While the activity is stopped, the task's listener is swapped so a finished
 * result is parked and only handled, with a toast and dialog removal, once the activity resumes.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.activity.share.ConfigureShareActivity;
import com.bellazo.android.commons.dialog.AlertDialog;
import com.bellazo.android.commons.share.SharingService;
import com.bellazo.android.commons.task.MediaShareTask;
import com.bellazo.android.commons.utils.DefaultSimpleAsyncTaskListener;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.fragment.ActivityFragment;
import com.bellazo.android.snapbucket.fragment.CachedContentFragment;
import com.bellazo.android.snapbucket.fragment.CommunityFragmentListener;
import com.bellazo.android.snapbucket.fragment.FollowingUsersFragment;
import com.bellazo.android.snapbucket.fragment.PopularMediaFragment;
import com.bellazo.android.snapbucket.gaming.InviteFriendsRewardRule;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;
import com.bellazo.api.service.MediaShareStrategy;
import com.bellazo.api.service.model.Friend;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.ShareAction;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommunityActivity extends TabFragmentActivity {

    public static final Logger logger = LoggerFactory.getLogger(CommunityActivity.class);
    /**
     * Dialog ids are passed to showDialogFragment and removeDialogFragment and mapped back to
     * builders in onCreateDialogFragment, so each id must stay distinct from any the base class
     * handles.
     */
    private static final int DIALOG_POST_FIND_AND_FOLLOW = 1;
    private static final int DIALOG_INVITING = 2;
    private static final String SOURCE = "community";
    private static final String SOURCE_POST_FIND_AND_FOLLOW = "post_find_and_follow";
    
    /**
     * Set in onActivityResult and consumed once in onResume, so the dialog and tab refresh happen
     * only after the activity is resumed again.
     */
    private boolean showPostFindAndFollowDialog;
    /**
     * Friends picked but not yet invited; null means nothing is pending, and an empty pick is
     * stored as null so no invite starts.
     */
    private List<Friend> inviteFriends;
    /**
     * Non-null while an invite share runs; doFriendInvite will not start a second one, and it is
     * cleared on finish or cancel.
     */
    private MediaShareTask inviteTask;
    /**
     * Holds a task that finished while the activity was stopped, until onResume handles it.
     */
    private SimpleAsyncTask finishedInviteTask;
    // Hands the end of the invite task to this activity while it is visible
    private final DefaultSimpleAsyncTaskListener inviteListener = new DefaultSimpleAsyncTaskListener() {
        @Override
        public void onCancelled(SimpleAsyncTask task) {
            onInviteCancelled();
        }
        @Override
        public void onPostExecute(SimpleAsyncTask task) {
            onInviteFinished(task);
        }
    };
    private LayoutInflater inflater;
    
    /**
     * The tabSpec string is the tag used by tabHost and tabManager lookups, and declaration order
     * is the order addTabs adds the tabs.
     */
    private enum Tab {
        ACTIVITY("activity", R.string.community_tab_activity, ActivityFragment.class),
        POPULAR("popular", R.string.community_tab_popular, PopularMediaFragment.class), 
        FOLLOWING("following", R.string.community_tab_following, FollowingUsersFragment.class);
        
        private String tabSpec;
        private int tabIndicator;
        private Class<? extends Fragment> clazz;
        
        Tab(String tabSpec, int tabIndicator, Class<? extends Fragment> clazz) {
            this.tabSpec = tabSpec;
            this.tabIndicator = tabIndicator;
            this.clazz = clazz;
        }
        
        /**
         * Inflates a new TextView with no parent on every call, labelled from the string resource
         * through Host.
         */
        public View getTabIndicator(LayoutInflater inflater) {
            TextView tvTab = (TextView) inflater.inflate(R.layout.tab_fragment_tab, null, false);
            tvTab.setText(Host.getString(tabIndicator));
            return tvTab;
        }
    }
    
    /**
     * FLAG_ACTIVITY_CLEAR_TOP clears activities above this one in the task; with flipAnimation the
     * system transition is suppressed and a "flip_animation" extra is set instead.
     */
    public static Intent makeIntent(Context ctx, boolean flipAnimation) {
        Intent intent = new Intent(ctx, CommunityActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (flipAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("flip_animation", true);
        }
        return intent;
    }

    public static void startActivity(Context ctx, boolean flipAnimation) {
        ctx.startActivity(makeIntent(ctx, flipAnimation));
    }

    @Override
    public String getSource() {
        return SOURCE;
    }
    
    @Override
    protected Logger getLogger() {
        return logger;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get layout inflater
        inflater = LayoutInflater.from(this);
        
        // Layout
        setContentView(R.layout.community);
        
        // Sets up the first-use dialog from the three community string resources.
        setUpFirstUseDialog(R.string.community_dialog_first_use_title, 
                R.string.community_dialog_first_use_message, R.string.community_dialog_first_use_button_text, true);
        
        inflateBottomNavButtons();

        // Indicate we're on the community button
        getCommunityButton().setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_community_selected, 0, 0);
    }
    
    @Override
    protected DialogFragment onCreateDialogFragment(int id, Bundle args) {
        DialogFragment dialog;
        switch (id) {
            case DIALOG_POST_FIND_AND_FOLLOW:
                dialog = createPostFindAndFollowDialog(args);
                break;
            case DIALOG_INVITING:
                dialog = createInvitingDialog();
                break;
            default:
                dialog = super.onCreateDialogFragment(id, args);
                break;
        }
        
        return dialog;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // The flag is reset before showing the dialog so a later resume does not show it again.
        if (showPostFindAndFollowDialog) {
            showPostFindAndFollowDialog = false;
            showDialogFragment(DIALOG_POST_FIND_AND_FOLLOW);
            // If the following tab is active, refresh it
            String tabTag = tabHost.getCurrentTabTag();
            if(Tab.FOLLOWING.tabSpec.equals(tabTag)) {
                // The cast assumes the Following tab's fragment is a CachedContentFragment.
                Fragment f = tabManager.getTabFragment(tabTag);
                ((CachedContentFragment) f).refresh();
            }
        }

        // Finish an invite that completed while stopped, or listen again to one still running
        if (finishedInviteTask != null) {
            // Clearing the field before handling makes the parked result processed exactly once.
            SimpleAsyncTask task = finishedInviteTask;
            finishedInviteTask = null;
            onInviteFinished(task);
        } else if (inviteTask != null) {
            // Restores the live listener, replacing the deferring one installed in onStop.
            inviteTask.setSimpleAsyncTaskListener(inviteListener);
        }

        // If picked friends, do invite
        if (inviteFriends != null) {
            // Runs after onActivityResult has stored the picks; resetting to null keeps a later
            // resume from inviting the same friends again.
            doFriendInvite(inviteFriends);
            inviteFriends = null;
        }
    }
    
    @Override
    protected void onStop() {
        // Hold back task results until the activity is visible again
        if (inviteTask != null) {
            // While stopped, a finished task is only parked and handled in onResume; a cancel
            // still clears inviteTask at once.
            inviteTask.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {
                @Override
                public void onCancelled(SimpleAsyncTask task) {
                    onInviteCancelled();
                }
                @Override
                public void onPostExecute(SimpleAsyncTask task) {
                    finishedInviteTask = task;
                }
            });
        }
        super.onStop();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Any return from find-and-follow, whatever its resultCode, arms the
            // post-find-and-follow dialog for the next onResume.
            case RequestCodes.FindAndFollow:
                showPostFindAndFollowDialog = true;
                break;
            case RequestCodes.FriendPicker:
                onFriendPickerResult(resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Move activity to back - since this is top level in stack
        moveTaskToBack(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.b_community:
                // NOOP - we're here
                break;
            default:
                super.onClick(view);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add BN options
        inflateBottomNavOptions(menu);
        
        // Add composing options
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.stream_common, menu);

        // Show any optional menu items created from super
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only refresh is handled here; every other item's result comes from the base class.
        boolean handled = true;
        
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                onRefreshClick();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        } 

        return handled;
    }

    @Override
    protected void onTabFragmentCreated(String tabTag, Fragment fragment) {
        CommunityFragmentListener listener;
        if(Tab.ACTIVITY.tabSpec.equals(tabTag)) {
            ActivityFragment activityFragment = (ActivityFragment) tabManager.getTabFragment(Tab.ACTIVITY.tabSpec);
            listener = new CommunityFragmentListener() {
                @Override
                public void onUsernameClick(Object sender, String username) {
                    CommunityActivity.this.onUsernameClick(username, "activity");
                }
                @Override
                public void onPopularClick() {
                    // Switches to the Popular tab when the activity feed asks for popular content.
                    tabHost.setCurrentTabByTag(Tab.POPULAR.tabSpec);
                }
                @Override
                public void onMediaSelected(Object sender, Media media) {
                    CommunityActivity.this.onMediaSelected(media, "activity");
                }
            };
            activityFragment.setCommunityFragmentListener(listener);
        } else if(Tab.POPULAR.tabSpec.equals(tabTag)) {
            PopularMediaFragment popularMedia = (PopularMediaFragment) fragment;
            listener = new CommunityFragmentListener() {
                @Override
                public void onUsernameClick(Object sender, String username) {
                    CommunityActivity.this.onUsernameClick(username, "popular");
                }
                @Override
                public void onPopularClick() {
                    // We are already in popular
                }
                @Override
                public void onMediaSelected(Object sender, Media media) {
                    CommunityActivity.this.onMediaSelected(media, "popular");
                }
            };
            popularMedia.setCommunityFragmentListener(listener);
        } else if(Tab.FOLLOWING.tabSpec.equals(tabTag)) {
            FollowingUsersFragment followingUsers = (FollowingUsersFragment) fragment;
            listener = new CommunityFragmentListener() {
                @Override
                public void onUsernameClick(Object sender, String username) {
                    CommunityActivity.this.onUsernameClick(username, "following");
                }
                @Override
                public void onPopularClick() {
                    // Switches to the Popular tab when the following list asks for popular
                    // content.
                    tabHost.setCurrentTabByTag(Tab.POPULAR.tabSpec);
                }
                @Override
                public void onMediaSelected(Object sender, Media media) {
                    // Users don't have media
                }
            };
            followingUsers.setCommunityFragmentListener(listener);
        }
    }

    @Override
    protected void addTabs(TabHost tabHost, TabManager tabManager) {
        // Adds one tab per enum value, in declaration order, each with its own freshly inflated
        // indicator.
        for (Tab t : Tab.values()) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(t.tabSpec);
            tabSpec.setIndicator(t.getTabIndicator(inflater));
            tabManager.addTab(tabSpec, t.clazz, null);
        }
    }

    /**
     * The args bundle is not used; the positive button starts the invite flow tagged
     * post_find_and_follow and removes this dialog, and the negative button has no listener.
     */
    private DialogFragment createPostFindAndFollowDialog(Bundle args) {
        DialogFragment dialog = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CommunityActivity.this);
                builder.setTitle(R.string.community_dialog_post_find_and_follow_title);
                builder.setMessage(R.string.community_dialog_post_find_and_follow_message);
                builder.setNegativeButton(R.string.community_dialog_post_find_and_follow_b_negative, null);
                builder.setPositiveButton(R.string.community_dialog_post_find_and_follow_b_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Launch invite friends
                        launchInviteFriends(SOURCE_POST_FIND_AND_FOLLOW);
                        
                        // Remove dialog
                        removeDialogFragment(DIALOG_POST_FIND_AND_FOLLOW);
                    }
                });
                return builder.create();
            }
        };
        dialog.setCancelable(true);
        return dialog;
    }
    
    /**
     * An indeterminate progress dialog; cancelling it, for example with back, cancels the running
     * invite task.
     */
    private DialogFragment createInvitingDialog() {
        DialogFragment dialog = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                ProgressDialog dialog = new ProgressDialog(CommunityActivity.this);
                dialog.setMessage(getString(R.string.media_detail_dialog_inviting));
                dialog.setIndeterminate(true);
                return dialog;
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel task
                if (inviteTask != null) {
                    inviteTask.cancel(true);
                }
            }
        };
        dialog.setCancelable(true);
        return dialog;
    }
    
    /**
     * With Facebook configured, the picker returns under RequestCodes.FriendPicker; otherwise the
     * configure screen uses request code 0, which onActivityResult handles in no case, so
     * returning from it starts no picker.
     */
    private void launchInviteFriends(String source) {
        // If facebook is configured, start friend picker, otherwise, configure facebook
        if (SharingService.FACEBOOK.isConfigured()) {
            FriendPickerActivity.startActivityForResult(this, 
                    source, RequestCodes.FriendPicker, null,
                    R.string.share_dialog_finished_friend_picker_title,
                    R.string.share_dialog_finished_friend_picker_description);
        } else {
            ConfigureShareActivity.startActivityForResult(this, 
                    0, 
                    SharingService.FACEBOOK.getServiceName(),
                    true);
        }
    }
    
    private void onMediaSelected(Media media, String source) {
        // Opens the media detail screen, passing the tab name as the source.
        MediaDetailActivity.startActivity(this, source, media);
    }
    
    /**
     * Refreshes whichever tab is showing, casting its fragment to CachedContentFragment, and
     * tracks a "refresh" event with the tab tag as the source.
     */
    private void onRefreshClick() {
        String tabTag = tabHost.getCurrentTabTag();
        Fragment f = tabManager.getTabFragment(tabTag);
        ((CachedContentFragment) f).refresh();
        SnapbucketTracking.trackSourcedEvent("refresh", tabTag);
    }

    private void onUsernameClick(String username, String source) {
        // A click on the signed-in user's own name opens their own profile; any other name opens
        // that user's profile.
        if (username.equals(Host.getInstance().getUsername())) {
            MyProfileActivity.startActivity(this, source);
        } else {
            UserProfileActivity.startActivity(this, source, username);
        }
    }
    
    /**
     * resultCode is ignored: any returned data with a "friends" extra is taken as the pick, and
     * the actual invite is deferred to onResume.
     */
    private void onFriendPickerResult(int resultCode, Intent data) {
        if (data != null && data.hasExtra("friends")) {
            inviteFriends = (List<Friend>) data.getSerializableExtra("friends");
            
            if (inviteFriends != null && inviteFriends.isEmpty()) {
                inviteFriends = null;
            }
        }
    }
    
    /**
     * If a task is already running, both null checks fail and nothing happens; if
     * FriendPickerActivity.doFriendInvite returns a task, that task runs with inviteListener.
     */
    private void doFriendInvite(List<Friend> friends) {
        // If a task is already running, don't start another
        if (inviteTask == null) {
            // Check for user selected facebook friends.
            inviteTask = FriendPickerActivity.doFriendInvite(this, inviteListener, DIALOG_INVITING, friends);
        }

        // If no task was returned, share the invitation directly
        if (inviteTask == null) {
            // Record how many friends we invited
            InviteFriendsRewardRule.inviteFriendsCompleted(friends.size());
            
            // Get strings
            String actionTitle = getString(R.string.invitation_action_title);
            String actionUrl = getString(R.string.invitation_action_url);
            String mediaUrl = getString(R.string.invitation_media_url);
            // The message resource is formatted with the Facebook account name.
            String message = getString(R.string.invitation_message, SharingService.FACEBOOK.getAccountName());
            String linkName = getString(R.string.invitation_link_name);
            String caption = getString(R.string.invitation_caption);
          
            // Create share services - should only have 1
            List<String> services = new ArrayList<String>(1);
            services.add(SharingService.FACEBOOK.getServiceName());
            
            // Create actions
            List<ShareAction> actions = new ArrayList<ShareAction>(1);
            actions.add(new ShareAction(actionTitle, actionUrl));
            
            // Create media object
            Media media = new Media();
            media.setBrowseUrl(mediaUrl);
            
            // Create strategy
            MediaShareStrategy strategy = new MediaShareStrategy(
                    Host.getInstance().getUser(), media, message);
            strategy.setFriends(friends);
            strategy.setLinkName(linkName);
            // The link reuses the action URL, so the link and the share action point to the same
            // address.
            strategy.setLinkUrl(actionUrl);
            strategy.setCaption(caption);
            strategy.addServices(services);
            strategy.setActions(actions);
    
            // The progress dialog is shown before the task starts and removed in onInviteFinished.
            showDialogFragment(DIALOG_INVITING);
    
            // Create share task
            inviteTask = new MediaShareTask(Host.getInstance().getUser(), strategy);
            // The listener is attached before run so completion reaches onInviteFinished while the
            // activity is visible.
            inviteTask.setSimpleAsyncTaskListener(inviteListener);
            inviteTask.run();
        }
    }
    
    private void onInviteCancelled() {
        // Clearing the task lets a later pick start a new invite.
        inviteTask = null;
    }

    /**
     * Shows a success or failure toast from the share task's result, clears the task so a new
     * invite can start, and removes the progress dialog; the cast assumes the finished task is a
     * MediaShareTask.
     */
    private void onInviteFinished(SimpleAsyncTask task) {
        MediaShareTask shareTask = (MediaShareTask) task;
        if (shareTask.isSuccess()) {
            Toast.makeText(CommunityActivity.this, R.string.media_detail_toast_invite_success, Toast.LENGTH_LONG).show();
        } else {
            // Handle failure
            Toast.makeText(CommunityActivity.this, R.string.media_detail_toast_invite_fail, Toast.LENGTH_LONG).show();
        }
        inviteTask = null;
        removeDialogFragment(DIALOG_INVITING);
    }
}
