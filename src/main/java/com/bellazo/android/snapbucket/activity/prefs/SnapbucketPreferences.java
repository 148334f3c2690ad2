/*
 * Settings screen that builds its preference list from an XML resource and adds one
 * share-destination entry for each configurable sharing service. It reports real value changes to
 * tracking and turns clicks into navigation to help, feedback, about, friend search and the friend
 * picker. Share setup and deletion go through network checks, confirmation dialogs and background
 * work, and the destination entries are refreshed when that work completes. Friends chosen in the
 * picker are held in inviteFriends until onResume, which starts one invite task at a time. Reward
 * listening is tied to onStart and onStop.
 */
package com.bellazo.android.snapbucket.activity.prefs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.widget.Toast;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.activity.share.ConfigureShareActivity;
import com.bellazo.android.commons.network.NetworkStatus;
import com.bellazo.android.commons.prefs.ShareDestinationPreference;
import com.bellazo.android.commons.share.ShareDestinationActionHandler;
import com.bellazo.android.commons.share.SharingService;
import com.bellazo.android.commons.share.SharingServiceProvider;
import com.bellazo.android.commons.task.MediaShareTask;
import com.bellazo.android.commons.tracking.FlurryTracking;
import com.bellazo.android.commons.tracking.LifecycleTrackPolicy;
import com.bellazo.android.commons.tracking.Trackable;
import com.bellazo.android.commons.utils.DefaultSimpleAsyncTaskListener;
import com.bellazo.android.commons.utils.DialogUtils;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.activity.AboutActivity;
import com.bellazo.android.snapbucket.activity.FeedbackActivity;
import com.bellazo.android.snapbucket.activity.FindAndFollowActivity;
import com.bellazo.android.snapbucket.activity.FriendPickerActivity;
import com.bellazo.android.snapbucket.activity.HelpActivity;
import com.bellazo.android.snapbucket.activity.LoginActivity;
import com.bellazo.android.snapbucket.activity.SharedConstants;
import com.bellazo.android.snapbucket.dialog.SharedDialogs;
import com.bellazo.android.snapbucket.gaming.RewardManager;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;
import com.bellazo.api.service.model.Friend;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the handler for share-destination actions and as a reward listener, so its callbacks
 * arrive from those components as well as from the activity lifecycle.
 */
public class SnapbucketPreferences extends PreferenceActivity implements ShareDestinationActionHandler, Trackable, RewardManager.RewardListener {

    private static final Logger logger = LoggerFactory.getLogger(SnapbucketPreferences.class);
    private static final String SOURCE = "preferences";

    private static final String PREF_KEY_HELP = "help";
    private static final String PREF_KEY_FEEDBACK = "feedback";
    private static final String PREF_KEY_ABOUT = "about";
    private static final String PREF_KEY_INVITE_FRIENDS = "invite_friends";
    private static final String PREF_KEY_FIND_FRIENDS = "find_friends";

    private static final int REQUEST_CONFIGURE_SHARE = 1;

    private static final String PREFERENCES_CATEGORY_SHARE = "preferences_category_share";

    private static final int DIALOG_INVITING = 1;

    /**
     * Progress shown while share destinations reload after configuration; dismissed in
     * refreshTaskCompleted.
     */
    private ProgressDialog progressDialog;
    /**
     * Non-null only while an invite is running; doFriendInvite uses it to refuse a second
     * concurrent invite.
     */
    private MediaShareTask inviteTask;
    /**
     * Friends returned by the picker and waiting to be invited on the next onResume; it is never
     * an empty list, because empty results are stored as null.
     */
    private List<Friend> inviteFriends;

    /**
     * Logged-out users are sent to the login screen instead of opening settings.
     */
    public static void startActivity(Context context) {
        if(Host.isLoggedIn()) {
            context.startActivity(new Intent(context, SnapbucketPreferences.class));
        } else {
            LoginActivity.startActivity(context);
        }
    }

    @Override
    public LifecycleTrackPolicy getLifecycleTrackPolicy() {
        return LifecycleTrackPolicy.DefaultPolicy;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (logger.isDebugEnabled()) logger.debug("onCreate");

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // Destination entries get orders counted from 0 in SharingService.ALL order, skipping
        // services that are not configurable. For example, with three services where the second is
        // not configurable, the first and third get orders 0 and 1.
        PreferenceGroup shareDestGroup = (PreferenceGroup)findPreference(PREFERENCES_CATEGORY_SHARE);
        if (shareDestGroup != null) {
            int order = 0;
            for (SharingService sharingService : SharingService.ALL) {
                if (sharingService.isConfigurable()) {
                    ShareDestinationPreference pref = new ShareDestinationPreference(this, sharingService);
                    pref.setOrder(order++);
                    shareDestGroup.addPreference(pref);
                }
            }
        }

        // Each of these keys must exist in the preferences resource, because addPrefChangeListener
        // uses the lookup result without a null check.
        addPrefChangeListener("default_album");
        addPrefChangeListener("shutter-sound-enabled");
        addPrefChangeListener("display-orientation");
        addPrefChangeListener("image-quality");
        addPrefChangeListener("upload-original-enabled");
        addPrefChangeListener("post-capture-rotation");
        addPrefChangeListener("geo-tagging-enabled");

        // The listener fields are instance initializers, so they are already set when onCreate
        // runs, even though they are declared below it.
        findPreference(PREF_KEY_HELP).setOnPreferenceClickListener(preferenceClickListener);
        findPreference(PREF_KEY_FEEDBACK).setOnPreferenceClickListener(preferenceClickListener);
        findPreference(PREF_KEY_ABOUT).setOnPreferenceClickListener(preferenceClickListener);
        findPreference(PREF_KEY_INVITE_FRIENDS).setOnPreferenceClickListener(preferenceClickListener);
        findPreference(PREF_KEY_FIND_FRIENDS).setOnPreferenceClickListener(preferenceClickListener);
    }

    private Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            return onPreferenceClicked(preference);
        }
    };

    /**
     * Attaches the shared change listener, so every listed key reports changes through the same
     * tracking path.
     */
    private void addPrefChangeListener(String prefId) {
        findPreference(prefId).setOnPreferenceChangeListener(preferenceChangeListener);
    }

    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Only list and checkbox preferences yield an old value; for any other type it stays
            // null, so any non-null new value counts as a change.
            Object oldValue = null;
            if (preference instanceof ListPreference) {
                ListPreference listPref = (ListPreference)preference;
                oldValue = listPref.getValue();
            } else if (preference instanceof CheckBoxPreference) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                oldValue = new Boolean(checkBoxPreference.isChecked());
            }

            if (logger.isDebugEnabled()) {
                logger.debug("onPreferenceChange: key=" + preference.getKey() + ", oldValue=" + oldValue + ", newValue=" + newValue);
            }

            // Tracks only real changes. For example, a checkbox going from true to true, or a list
            // value "90" chosen again as "90", is not tracked.
            if (!areValuesEqual(oldValue, newValue)) {
                SnapbucketTracking.trackPreferenceChange(preference.getKey(), newValue);
            }

            // Returning true lets the new value be saved whether or not it was tracked.
            return true;
        }
    };

    @Override
    protected void onStart() {
        if (logger.isDebugEnabled()) logger.debug("onStart");
        super.onStart();
        FlurryTracking.onStartEvent(this);
        // The listener is registered here and removed in onStop, so reward callbacks only reach
        // this screen while it is started. Synchronizing after registering means an unlock found
        // by this call can already notify the screen.
        RewardManager.addListener(this);
        RewardManager.INSTANCE.synchronize();
    }

    @Override
    public void onResume() {
        if (logger.isDebugEnabled()) logger.debug("onResume");
        super.onResume();

        // Android delivers onActivityResult before onResume, so friends stored by
        // onFriendPickerResult are invited here. The field is cleared afterwards so the invite is
        // not repeated on a later resume.
        if(inviteFriends != null) {
            doFriendInvite(inviteFriends);
            inviteFriends = null;
        }
    }

    @Override
    protected void onStop() {
        if (logger.isDebugEnabled()) logger.debug("onStop");
        super.onStop();
        FlurryTracking.onStopEvent(this);
        RewardManager.removeListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed-dialog factory used by showDialog. Distinct case labels are required, so
        // DIALOG_INVITING and the shared rewards id cannot collide.
        switch (id) {
            case DIALOG_INVITING:
                dialog = createInvitingDialog();
                break;
            case SharedDialogs.DIALOG_REWARDS:
                // reward dialog
                dialog = SharedDialogs.createRewardDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onShareConfigurationRequired(SharingService sharingService) {
        // When offline, no configuration screen is opened and only an error alert is shown.
        if (NetworkStatus.isConnected()) {
            ConfigureShareActivity.startActivityForResult(this, REQUEST_CONFIGURE_SHARE, sharingService.getServiceName());
        } else {
            DialogUtils.alertError(this, getString(R.string.preferences_network_required));
        }
    }

    /**
     * Fits the ShareDestinationActionHandler interface
     * @param sharingService
     */
    @Override
    public void onShareDeleteRequested(final SharingService sharingService) {
        // The confirmation cannot be dismissed with Back, so the user must choose yes or no. Yes
        // leads to performShareDeletion, which checks the network again.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.share_delete_confirmation)
                .setPositiveButton(R.string.yes_button_text, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        performShareDeletion(sharingService);
                    }
                })
                .setNegativeButton(R.string.no_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are ignored once the activity is finishing, so no dialogs or tasks start on a
        // dying screen.
        if (!isFinishing()) {
            switch (requestCode) {
                case REQUEST_CONFIGURE_SHARE:
                    onRequestConfigureShareResult(resultCode, data);
                    break;
                case SharedConstants.RequestCodes.FriendPicker:
                    // friend picker result
                    onFriendPickerResult(resultCode, data);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRewardsUnlocked() {
        // Skips the rewards dialog when the activity is finishing, so the dialog is not shown on a
        // closing screen.
        if(!isFinishing()) {
            showDialog(SharedDialogs.DIALOG_REWARDS);
        }
    }

    @Override
    public void onRewardsPickedUp() {
        // no-op
    }

    private void onRequestConfigureShareResult(int resultCode, Intent data) {
        // A result other than RESULT_OK shows a non-cancelable progress dialog and reloads
        // destinations through the provider. The reload's completion callback updates the entries
        // and dismisses the dialog.
        if (resultCode != RESULT_OK) {
            if (logger.isDebugEnabled()) logger.debug("Share config result: result=" + resultCode +". Reloading destinations.");

            progressDialog = ProgressDialog.show(this, "", getString(R.string.share_refresh_progress_dialog_text), true);

            SharingServiceProvider provider = SharingServiceProvider.getInstance(getApplicationContext(), Host.getInstance().getLoginManager().getUser());
            SimpleAsyncTask refreshTask = provider.refresh();
            refreshTask.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {
                @Override
                public void onPostExecute(SimpleAsyncTask task) {
                    refreshTaskCompleted();
                }
            });
        } else {
            DialogUtils.alertError(this, getString(R.string.preferences_share_config_fail));
        }
    }

    private void onFriendPickerResult(int resultCode, Intent data) {
        // Only an intent with a "friends" extra replaces inviteFriends. An empty list becomes
        // null, so onResume starts no invite.
        if(data != null && data.hasExtra("friends")) {
            inviteFriends = (List<Friend>) data.getSerializableExtra("friends");
            if(inviteFriends != null && inviteFriends.isEmpty()) {
                inviteFriends = null;
            }
        }
    }

    private void doFriendInvite(List<Friend> friends) {
        // While an invite task exists, the new friend list is dropped rather than queued.
        if(inviteTask == null) {
            DefaultSimpleAsyncTaskListener listener = new DefaultSimpleAsyncTaskListener() {
                @Override
                public void onCancelled(SimpleAsyncTask task) {
                    onInviteCancelled();
                }

                @Override
                public void onPostExecute(SimpleAsyncTask task) {
                    onInviteFinished(task);
                }
            };
            // The returned task is kept so the inviting dialog's cancel handler can reach it, and
            // so doFriendInvite can see that an invite is running.
            inviteTask = FriendPickerActivity.doFriendInvite(this, listener, DIALOG_INVITING, friends);
        }

        if(inviteTask != null) {
        }
    }

    private Dialog createInvitingDialog() {
        ProgressDialog dialog;
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.media_detail_dialog_inviting));
        dialog.setIndeterminate(true);
        // Cancelling the dialog only forwards cancellation to the task. Clearing inviteTask and
        // removing the dialog are done in onInviteCancelled.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (inviteTask != null) {
                    inviteTask.cancel(true);
                }
            }
        });
        return dialog;
    }

    private void onInviteCancelled() {
        // Clearing the task allows a new invite to start later.
        inviteTask = null;
        DialogUtils.removeDialogSafe(this, DIALOG_INVITING);
    }

    private void onInviteFinished(SimpleAsyncTask task) {
        // The cast relies on this listener being attached only to the MediaShareTask created in
        // doFriendInvite.
        MediaShareTask shareTask = (MediaShareTask)task;
        if(shareTask.isSuccess()) {
            Toast.makeText(this, R.string.media_detail_toast_invite_success, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.media_detail_toast_invite_fail, Toast.LENGTH_LONG).show();
        }
        // Runs on success and failure alike, so a failed invite does not block later ones.
        inviteTask = null;
        DialogUtils.removeDialogSafe(this, DIALOG_INVITING);
    }

    private boolean onPreferenceClicked(Preference preference) {
        // Unknown keys return false, so the click falls back to default preference handling.
        boolean handled = false;
        String key = preference.getKey();

        if(PREF_KEY_HELP.equals(key)) {
            HelpActivity.startActivity(this);
            handled = true;
        } else if(PREF_KEY_FEEDBACK.equals(key)){
            FeedbackActivity.startActivity(this, getClass().getSimpleName());
            handled = true;
        } else if(PREF_KEY_ABOUT.equals(key)) {
            AboutActivity.startActivity(this);
            handled = true;
        } else if (PREF_KEY_INVITE_FRIENDS.equals(key)) {
            launchFriendPicker();
            handled = true;
        } else if (PREF_KEY_FIND_FRIENDS.equals(key)) {
            FindAndFollowActivity.startActivityForResult(this, SOURCE);
            handled = true;
        }

        return handled;
    }

    private void launchFriendPicker() {
        // Launch friend picker only if configured with facebook, otherwise, launch facebook config
        // first.
        if (SharingService.FACEBOOK.isConfigured()) {
            // The picker's result arrives under SharedConstants.RequestCodes.FriendPicker and is
            // routed to onFriendPickerResult.
            FriendPickerActivity.startActivityForResult(
                this, SOURCE, SharedConstants.RequestCodes.FriendPicker, null,
                R.string.share_dialog_finished_friend_picker_title,
                R.string.share_dialog_finished_friend_picker_description);
        } else {
            // This path uses REQUEST_CONFIGURE_SHARE, so its result goes to
            // onRequestConfigureShareResult and the picker does not open afterwards; the user taps
            // invite again.
            ConfigureShareActivity.startActivityForResult(
                this, REQUEST_CONFIGURE_SHARE, SharingService.FACEBOOK.getServiceName());
        }
    }

    /**
     * Part of the refresh mechanism.  This method is called from the anonymous
     * class defined in method onRequestConfigureShareResult.  Refresh reloads
     * all of the sharing destination preferences, updating the preference screen.
     */
    private void refreshTaskCompleted() {
        if (logger.isDebugEnabled()) logger.debug("Refresh complete.");
        refreshShareDestinationPreferences();
        // The null check covers the case where no progress dialog was ever shown before this
        // method is called.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Refreshes all ShareDestinationPreferences in the UI
     */
    private void refreshShareDestinationPreferences() {
        PreferenceGroup shareDestGroup = (PreferenceGroup)findPreference(PREFERENCES_CATEGORY_SHARE);
        Preference pref;
        // Walks every child of the share category but refreshes only destination entries, so other
        // preferences in the group are left untouched.
        for (int c=0; c < shareDestGroup.getPreferenceCount(); c++) {
            pref = shareDestGroup.getPreference(c);
            if (pref instanceof ShareDestinationPreference) {
                ((ShareDestinationPreference)pref).refresh();
            }
        }
    }

    private void performShareDeletion(SharingService sharingService) {
        // The network check is repeated here because the confirmation dialog may have been open
        // while connectivity changed.
        if (NetworkStatus.isConnected()) {
            if (logger.isDebugEnabled()) logger.debug ("Invoking DeleteShareAsyncTask");
            new DeleteShareAsyncTask(sharingService).execute();
        } else {
            DialogUtils.alertError(this, getString(R.string.preferences_network_required));
        }
    }

    /**
     * Runs the deletion off the UI thread. Its own progressDialog field hides the activity's field
     * of the same name, so this dialog and the refresh dialog are tracked separately.
     */
    private class DeleteShareAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private SharingService sharingService;
        private ProgressDialog progressDialog;

        public DeleteShareAsyncTask(SharingService sharingService) {
            this.sharingService = sharingService;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background step, naming the service in the progress
            // message through its display-name resource.
            String displayName = getString(sharingService.getMediaPack().getDisplayNameId());
            progressDialog = ProgressDialog.show(SnapbucketPreferences.this, "", getString(R.string.share_delete_progress_dialog_text, displayName), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a background thread; the provider's delete result becomes the task result
            // passed to onPostExecute.
            SharingServiceProvider provider = SharingServiceProvider.getInstance(getApplicationContext(), Host.getInstance().getLoginManager().getUser());
            return provider.delete(sharingService.getServiceName());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (logger.isDebugEnabled()) logger.debug ("Delete complete: success=" + result);
            if (progressDialog != null) progressDialog.dismiss();
            // Entries are refreshed before the toast whatever the outcome, so the screen shows the
            // provider's current state after both success and failure.
            refreshShareDestinationPreferences();
            // A null result is treated as failure, which also avoids unboxing null.
            if (result!=null && result) {
                DialogUtils.shortToast(SnapbucketPreferences.this, getString(R.string.share_delete_success_toast));
            } else {
                DialogUtils.shortToast(SnapbucketPreferences.this, getString(R.string.share_delete_fail_message));
            }
        }
    }

    /**
     * Null-safe equality. Two nulls are equal; null against any value is unequal; otherwise
     * a.equals(b) decides. For example, Boolean.TRUE and Boolean.TRUE give true.
     */
    private static boolean areValuesEqual(Object a, Object b) {
        return a == null && b == null
                || a != null && b != null && a.equals(b);
    }

}
