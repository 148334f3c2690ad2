/*
 * Shared screen behaviour that an activity delegates to: it receives the activity's lifecycle
 * calls, clicks, menu events, dialog requests and activity results. The client interface supplies
 * per-screen answers, such as the tracking source, whether rewards may show and whether a
 * SnapsManagerClient is needed, and it receives device-orientation changes. onCreate builds
 * per-activity state. onStart and onStop register and drop the reward and MOTD listeners, and
 * onResume runs the pending camera-button flip and the first-use dialog check.
 * inflateBottomNavButtons must run before onResume so the button fields used by the flip are
 * filled; the nav buttons switch screens by starting the target activity and finishing this one.
 */
package com.bellazo.android.snapbucket.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bellazo.android.commons.activity.BaseDelegate;
import com.bellazo.android.commons.activity.lifecycle.LifecycleState;
import com.bellazo.android.commons.activity.lifecycle.LifecycleTracker;
import com.bellazo.android.commons.animation.Flip3dAnimation;
import com.bellazo.android.commons.dialog.FirstUseDialogManager;
import com.bellazo.android.commons.location.GeoData;
import com.bellazo.android.commons.motd.MOTDManager;
import com.bellazo.android.commons.motd.MOTDStatus;
import com.bellazo.android.commons.motd.MOTDStatusChangeListener;
import com.bellazo.android.commons.tracking.LifecycleTrackPolicy;
import com.bellazo.android.commons.utils.Image;
import com.bellazo.android.commons.widget.NonConfigurationInstanceStateProvider;
import com.bellazo.android.snapbucket.Debuggables;
import com.bellazo.android.snapbucket.DeviceOrientation;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.SnapbucketState;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferences;
import com.bellazo.android.snapbucket.dialog.SharedDialogs;
import com.bellazo.android.snapbucket.gaming.RewardManager;
import com.bellazo.android.snapbucket.task.ImageProcAsyncTask;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class BaseSnapbucketDelegate extends BaseDelegate implements RewardManager.RewardListener, SharedConstants {

    /**
     * Callbacks the host activity must provide; because it also extends View.OnClickListener,
     * inflateBottomNavButtons can cast the activity to the click listener it installs on every nav
     * button.
     */
    public interface BaseSnapbucketDelegateClient extends BaseDelegateClient, NonConfigurationInstanceStateProvider, View.OnClickListener {

        String getSourceTrackingEvent();

        String getSource();

        boolean disallowRewardDisplay();

        boolean isUsingSnapsManager();

        void onDeviceOrientationChange(int fromOrientation, int toOrientation);
    }

    /**
     * Last coarse orientation seen by the orientation listener; starts UPRIGHT so the first
     * different reading is measured from there.
     */
    private DeviceOrientation lastOrientation = DeviceOrientation.UPRIGHT;
    /**
     * Running rotation total in degrees, changed by plus or minus multiples of 90 and never
     * wrapped, so successive from/to pairs passed to the client continue from each other.
     */
    private int lastDegree;

    /**
     * One-shot flag: set by setUpFirstUseDialog and cleared by the first doFirstUseDialogCheck, so
     * the check runs at most once per setup.
     */
    private boolean firstUseDialogCheck;
    private int firstUseDialogTitleId;
    private int firstUseDialogButtonId;
    private int firstUseDialogMessageId;
    private boolean firstUseDialogTriggerEnabled;
    private OrientationEventListener orientationEventListener;

    private MOTDStatusChangeListener motdListener;

    private Button communityButton;
    private Button profileButton;
    private ImageButton cameraButton;
    private ImageButton captureButton;
    private Button cameraRollButton;
    private Button tipButton;

    private MOTDManager motdManager;

    /**
     * Held only so onCreateDialog can build the image-processing error dialog after
     * showImageProcErrorDialog has requested it.
     */
    private ImageProcAsyncTask.ProcessingError lastProcessingError;

    /**
     * When true, onRewardsUnlocked does not show the rewards dialog; the reward listener stays
     * registered.
     */
    private boolean suspendRewardDisplay;

    private SnapsManagerClient smClient;
    private SnapbucketState snapbucketState;

    /**
     * True from onPictureSelected until onStop; while set, onStart skips the MOTD setup and tracks
     * an image_selection event.
     */
    private boolean processingSelection;

    /**
     * While true, community navigation and the options menu are blocked; setBlockAllNav also
     * disables the nav buttons.
     */
    private boolean blockAllNav;

    public BaseSnapbucketDelegate(final Activity activity,
                                  final BaseSnapbucketDelegateClient client, LifecycleTracker lifecycleTracker, LifecycleTrackPolicy lifecycleTrackPolicy, Logger logger) {
        super(activity, client, lifecycleTrackPolicy, logger);
        // Kept in the base class field and read back through getClient(), which casts it to
        // BaseSnapbucketDelegateClient.
        this.client = client;
    }

    public BaseSnapbucketDelegate(final Activity activity,
                                  final BaseSnapbucketDelegateClient client, Logger logger) {
        super(activity, client, logger);
        this.client = client;
    }

    public DeviceOrientation getLastOrientation() {
        return lastOrientation;
    }

    public SnapsManagerClient getSnapsMgrClient() {
        return smClient;
    }

    public SnapbucketState getSnapbucketState() {
        return snapbucketState;
    }

    public boolean isProcessingSelection() {
        return processingSelection;
    }

    public Button getCommunityButton() {
        return communityButton;
    }

    public Button getProfileButton() {
        return profileButton;
    }

    public ImageButton getCameraButton() {
        return cameraButton;
    }

    public ImageButton getCaptureButton() {
        return captureButton;
    }

    public Button getCameraRollButton() {
        return cameraRollButton;
    }

    public Button getTipButton() {
        return tipButton;
    }

    public void setSuspendRewardDisplay(boolean suspendRewardDisplay) {
        this.suspendRewardDisplay = suspendRewardDisplay;
    }

    public void setBlockAllNav(boolean blockAllNav) {
        this.blockAllNav = blockAllNav;
        toggleNavButtons(blockAllNav);
    }

    public ImageProcAsyncTask.ProcessingError getLastProcessingError() {
        return lastProcessingError;
    }

    protected Intent getIntent() {
        return activity.getIntent();
    }

    protected BaseSnapbucketDelegateClient getClient() {
        return (BaseSnapbucketDelegateClient) client;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SnapsManagerClient exists only for clients that ask for it; onDestroy closes it and
        // clears the field.
        if (getClient().isUsingSnapsManager()) {
            smClient = new SnapsManagerClient(activity);
        }

        // App state is restored from the saved bundle on every creation; onSaveInstanceState
        // writes it back through the same SnapbucketApp instance.
        snapbucketState = SnapbucketApp.getInstance().restoreAppState(activity, savedInstanceState);

        motdManager = MOTDManager.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = activity.getIntent();

        // MOTD handling needs the tip button, so isSupportingMOTD returns false until
        // inflateBottomNavButtons has found it.
        if (!processingSelection && isSupportingMOTD()) {
            updateTipButton(motdManager.getStatus());
            startMOTDListener();
        }

        String sourceTrackingEvent = getClient().getSourceTrackingEvent();
        // The source extra is removed once it has been tracked, so a later onStart on the same
        // intent does not report it again.
        if (sourceTrackingEvent != null && intent.hasExtra("source")) {
            String source = intent.getStringExtra("source");
            intent.removeExtra("source");
            SnapbucketTracking.trackSourcedEvent(sourceTrackingEvent, source);
        }

        if (processingSelection) {
            SnapbucketTracking.event("image_selection");
        }

        // Registration is skipped for clients that disallow rewards; synchronize runs right after
        // registering so unlocks it reports can reach onRewardsUnlocked.
        if (!getClient().disallowRewardDisplay()) {
            RewardManager.addListener(this);
            RewardManager.INSTANCE.synchronize();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The extra is removed before the flip so the animation plays once. prepUiForAnimation
        // reads the same extra earlier to pick which button starts visible.
        if (getIntent().getBooleanExtra("flip_animation", false)) {
            getIntent().removeExtra("flip_animation");
            flipCameraButton();
        }

        // Runs only when setUpFirstUseDialog enabled triggering; otherwise the client can call
        // doFirstUseDialogCheck itself.
        if (firstUseDialogTriggerEnabled && firstUseDialogCheck) {
            doFirstUseDialogCheck();
        }
    }

    @Override
    public void onStop() {
        // Removal is unconditional even if onStart never registered, and the selection flag resets
        // so the next onStart shows MOTD again.
        RewardManager.removeListener(this);
        processingSelection = false;
        if (isSupportingMOTD()) {
            stopMOTDListener();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (smClient != null) {
            smClient.close();
            smClient = null;
        }
        super.onDestroy();
    }

    public void onClick(View v) {
        // Both the camera and capture buttons lead to onCameraClicked; the button ids come from
        // inflateBottomNavButtons.
        switch (v.getId()) {
            case R.id.b_community:
                onCommunityClicked();
                break;
            case R.id.b_profile:
                onProfileClicked();
                break;
            case R.id.b_camera:
                onCameraClicked();
                break;
            case R.id.b_capture:
                onCameraClicked();
                break;
            case R.id.b_camera_roll:
                onCameraRollClicked();
                break;
            case R.id.b_tip:
                onTipClicked();
            default:
                break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        this.logger.debug("onActivityResult()");
        switch (requestCode) {
            // picture picked from the album chooser
            case RequestCodes.BaseSnapbucketDelegate_SelectPicture:
                if (resultCode == Activity.RESULT_OK) {
                    // Only a successful pick is handled; the chosen content URI goes on without
                    // location data.
                    onPictureSelected(data.getData());
                }
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The dialog ids map to shown callers: DIALOG_IMAGE_PROCESSING_ERROR from
            // showImageProcErrorDialog, DIALOG_ACTIVITY_FIRST_USE from the first-use check,
            // DIALOG_MOTD from onTipClicked, and DIALOG_REWARDS from onRewardsUnlocked.
            case SharedDialogs.DIALOG_UNEXPECTED_ERROR:
                dialog = SharedDialogs.createUnexpectedErrorDialog(activity);
                break;
            case SharedDialogs.DIALOG_IMAGE_PROCESSING_ERROR:
                dialog = SharedDialogs.createImageProcessingErrorDialog(activity, lastProcessingError);
                break;
            case SharedDialogs.DIALOG_ACTIVITY_FIRST_USE:
                dialog = SharedDialogs.createFirstUseDialog(activity, getClient(), firstUseDialogTitleId, firstUseDialogMessageId,
                        firstUseDialogButtonId);
                break;
            case SharedDialogs.DIALOG_MOTD:
                dialog = SharedDialogs.createMOTDDialog(motdManager, activity, getClient());
                break;
            case SharedDialogs.DIALOG_REWARDS:
                dialog = SharedDialogs.createRewardDialog(activity);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the plain dialog through onCreateDialog, so every id handled there also works as a
     * fragment, then wraps it.
     */
    public DialogFragment onCreateDialogFragment(final int what, final Bundle args) {
        Dialog dialog = onCreateDialog(what);
        DialogFragment dialogFrag = SharedDialogs.asFragment(dialog);
        return dialogFrag;
    }

    @Override
    public void onRewardsUnlocked() {
        // A finishing activity gets no dialog, and suspendRewardDisplay lets a screen hold the
        // dialog back during its own work.
        if (!activity.isFinishing() && !suspendRewardDisplay) {
            showDialog(SharedDialogs.DIALOG_REWARDS);
        }
    }

    @Override
    public void onRewardsPickedUp() {
    }

    /**
     * Returns true only for the five shared menu ids, so the activity can handle any other item
     * itself.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_achievements:
                onAchievementsClicked();
                handled = true;
                break;
            case R.id.menu_settings:
                onSettingsClicked();
                handled = true;
                break;
            case R.id.menu_help:
                onHelpClicked();
                handled = true;
                break;
            case R.id.menu_about:
                onAboutClicked();
                handled = true;
                break;
            case R.id.menu_dump_bitmaps:
                onDumpBitmapsClicked();
                handled = true;
                break;
        }
        return handled;
    }

    public void onPictureSelected(Uri location) {
        onPictureSelected(location, null);
    }

    public void onPictureSelected(Uri location, GeoData geoData) {
        LifecycleState currentState = lifecycleTracker.getLifecycleState();
        // The event is tracked here only while the tracker reports STARTED or RUNNING; onStart
        // also tracks it whenever processingSelection is still set.
        if (currentState == LifecycleState.STARTED ||
                currentState == LifecycleState.RUNNING) {
            SnapbucketTracking.event("image_selection");
        }
        // Set before launching PersonalizeActivity; onStop, which follows when this activity
        // leaves the screen, clears it again.
        processingSelection = true;
        PersonalizeActivity.startActivity(activity, location, geoData);
    }

    public void inflateBottomNavButtons() {
        // Assumes the activity implements View.OnClickListener, which every
        // BaseSnapbucketDelegateClient does; clicks then return through the activity to onClick
        // here.
        View.OnClickListener listener = (View.OnClickListener) activity;

        profileButton = (Button) activity.findViewById(R.id.b_profile);
        profileButton.setOnClickListener(listener);

        cameraRollButton = (Button) activity.findViewById(R.id.b_camera_roll);
        cameraRollButton.setOnClickListener(listener);

        cameraButton = (ImageButton) activity.findViewById(R.id.b_camera);
        cameraButton.setOnClickListener(listener);

        captureButton = (ImageButton) activity.findViewById(R.id.b_capture);
        captureButton.setOnClickListener(listener);

        tipButton = (Button) activity.findViewById(R.id.b_tip);
        tipButton.setOnClickListener(listener);

        communityButton = (Button) activity.findViewById(R.id.b_community);
        communityButton.setOnClickListener(listener);

        // Must follow the lookups above because the prep methods set visibility on the camera and
        // capture buttons.
        prepUiForAnimation();
    }

    public void inflateBottomNavOptions(final Menu menu) {
        activity.getMenuInflater().inflate(R.menu.common, menu);
    }

    /**
     * Blocked navigation ignores the click; the button is also disabled by toggleNavButtons in
     * that state.
     */
    public void onCommunityClicked() {
        if (blockAllNav) {
            return;
        }
        if (!(activity instanceof CommunityActivity)) {
            // The flag tells CommunityActivity whether it was entered from the capture screen; the
            // current activity then finishes, and overridePendingTransition(0, 0) removes the
            // window transition.
            boolean finished = activity instanceof CaptureActivity;
            CommunityActivity.startActivity(activity, finished);
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
    }

    public void onAboutClicked() {
        AboutActivity.startActivity(activity);
    }

    public void onAchievementsClicked() {
        AchievementsActivity.startActivity(activity);
    }

    public void onMyProfileClicked() {
        MyProfileActivity.startActivity(activity, getClient().getSource());
    }

    public void onProfileClicked() {
        // Same swap pattern as community navigation, but with no blockAllNav check; clicking while
        // already on MyProfileActivity does nothing.
        if (!(activity instanceof MyProfileActivity)) {
            boolean finished = activity instanceof CaptureActivity;
            MyProfileActivity.startActivity(activity, getClient().getSource(), finished);
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
    }

    public void onCameraRollClicked() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.capture_chooser_album_title)),
                RequestCodes.BaseSnapbucketDelegate_SelectPicture);
    }

    /**
     * Does nothing when already on the capture screen; otherwise it starts CaptureActivity and
     * finishes this one with no transition.
     */
    public void onCameraClicked() {
        if (!(activity instanceof CaptureActivity)) {
            boolean animate = !(activity instanceof CaptureActivity);
            CaptureActivity.startActivity(activity, animate);
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
    }

    public void onTipClicked() {
        SnapbucketTracking.event("tip_of_the_day_viewed");
        showDialog(SharedDialogs.DIALOG_MOTD);
    }

    public void onSettingsClicked() {
        SnapbucketPreferences.startActivity(activity);
    }

    /**
     * Each button is null-checked because setBlockAllNav may run before inflateBottomNavButtons;
     * the camera and capture buttons are not affected.
     */
    public void toggleNavButtons(boolean disable) {
        if (communityButton != null) {
            communityButton.setEnabled(!disable);
        }
        if (profileButton != null) {
            profileButton.setEnabled(!disable);
        }
        if (cameraRollButton != null) {
            cameraRollButton.setEnabled(!disable);
        }
        if (tipButton != null) {
            tipButton.setEnabled(!disable);
        }
    }

    /**
     * A screen that never inflated the tip button gets no MOTD listener and no tip updates.
     */
    private boolean isSupportingMOTD() {
        return tipButton != null;
    }

    private void prepUiForAnimation() {
        if (activity instanceof UserProfileActivity
                || activity instanceof CommunityActivity) {
            prepNonCaptureScreenForAnimation();
        } else if (activity instanceof CaptureActivity) {
            prepCaptureScreenForAnimation();
        }
    }

    private void prepNonCaptureScreenForAnimation() {
        // With the flip extra, the capture button starts visible so onResume can flip it round to
        // the camera button.
        if (getIntent().getBooleanExtra("flip_animation", false)) {
            captureButton.setVisibility(View.VISIBLE);
            cameraButton.setVisibility(View.GONE);
        } else {
            cameraButton.setVisibility(View.VISIBLE);
            captureButton.setVisibility(View.GONE);
        }
        // Now prep the initial state of the buttons
        captureButton.setEnabled(true);
        cameraButton.setEnabled(true);
    }

    private void prepCaptureScreenForAnimation() {
        // On the capture screen the flip runs the other way: the camera button starts visible and
        // flips to the capture button.
        if (getIntent().getBooleanExtra("flip_animation", false)) {
            cameraButton.setVisibility(View.VISIBLE);
            cameraButton.setEnabled(false);
            captureButton.setVisibility(View.GONE);
            captureButton.setEnabled(false);
        } else {
            captureButton.setVisibility(View.VISIBLE);
            captureButton.setEnabled(false);
            cameraButton.setVisibility(View.GONE);
        }
        // Now prep the initial state of the buttons
        captureButton.setEnabled(true);
        cameraButton.setEnabled(true);
    }

    /**
     * HasMessage and NewMessage both enable the tip button and differ only in icon; NoMessage
     * disables it and shows the plain icon.
     */
    private void updateTipButton(MOTDStatus status) {
        switch (status) {
            case HasMessage:
                tipButton.setEnabled(true);
                tipButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_tip, 0, 0);
                break;
            case NewMessage:
                tipButton.setEnabled(true);
                tipButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_tip_new, 0, 0);
                break;
            case NoMessage:
                tipButton.setEnabled(false);
                tipButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_tip, 0, 0);
                break;
        }
    }

    private void startMOTDListener() {

        // A fresh listener is built on each start so stopMOTDListener can remove exactly the one
        // registered here.
        motdListener = new MOTDStatusChangeListener() {
            public void onMOTDStatusChanged(MOTDManager manager, MOTDStatus status) {
                BaseSnapbucketDelegate.this.onMOTDStatusChanged(status);
            }
        };

        this.motdManager.addOnNewMessageListener(motdListener);

        // The check runs after registration so a status change it reports reaches updateTipButton.
        this.motdManager.checkMOTD();
    }

    private void stopMOTDListener() {

        // The null check lets onStop call this even when onStart skipped the listener because a
        // selection was in progress.
        if (motdListener != null) {
            this.motdManager.removeOnNewMessageListener(motdListener);
            motdListener = null;
        }
    }

    private void onMOTDStatusChanged(MOTDStatus status) {
        updateTipButton(status);
    }

    /**
     * The error must be stored before showDialog, because onCreateDialog reads lastProcessingError
     * when it builds the dialog.
     */
    public void showImageProcErrorDialog(ImageProcAsyncTask.ProcessingError error) {
        lastProcessingError = error;
        showDialog(SharedDialogs.DIALOG_IMAGE_PROCESSING_ERROR);
    }

    public void markFirstUseDialogDisplayed() {
        FirstUseDialogManager.markDisplayed(activity.getClass().getSimpleName());
    }

    public boolean doFirstUseDialogCheck() {
        boolean alertShown = false;
        if (firstUseDialogCheck) {
            // The flag is cleared before checking, so even a shown dialog is not requested again;
            // the simple class name keys the per-screen record.
            firstUseDialogCheck = false;
            alertShown = FirstUseDialogManager.check(getClient(), activity.getClass().getSimpleName(), SharedDialogs.DIALOG_ACTIVITY_FIRST_USE);
        }
        return alertShown;
    }

    /**
     * Collects the state saved by onSaveNonConfigurationInstanceState() into a map, or returns null if nothing was saved.
     */
    public final Object onRetainNonConfigurationInstance() {
        Map<String, Object> nonConfigInstanceStateMap = new HashMap<String, Object>();
        onSaveNonConfigurationInstanceState(nonConfigInstanceStateMap);
        // An empty map becomes null, so an activity with nothing to keep retains nothing and
        // getLastNonConfigurationInstanceState returns null for every key.
        if (nonConfigInstanceStateMap.isEmpty()) {
            nonConfigInstanceStateMap = null;
        }
        return nonConfigInstanceStateMap;
    }

    public Object getLastNonConfigurationInstanceState(String key) {
        Map<String, Object> map = getLastNonConfigurationInstanceStateMap();
        Object v = null;
        if (map != null) {
            v = map.get(key);
        }
        return v;
    }

    public Map<String, Object> getLastNonConfigurationInstanceStateMap() {
        // Unchecked cast of whatever onRetainNonConfigurationInstance returned last time, which is
        // either this map type or null.
        return (Map<String, Object>) activity.getLastNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        SnapbucketApp.getInstance().saveAppState(activity, outState);
    }

    public void onSaveNonConfigurationInstanceState(Map<String, Object> stateMap) {
        // override me.
    }

    /**
     * Sets no resource ids, so the dialog uses whatever ids an earlier four-argument call set, or
     * zero if none did.
     */
    public void setUpFirstUseDialog(boolean triggerDialog) {
        firstUseDialogCheck = true;
        firstUseDialogTriggerEnabled = triggerDialog;
    }

    public void setUpFirstUseDialog(int titleId, int messageId, int buttonId) {
        setUpFirstUseDialog(titleId, messageId, buttonId, true);
    }

    /**
     * The three ids are used later by onCreateDialog for DIALOG_ACTIVITY_FIRST_USE.
     */
    public void setUpFirstUseDialog(int titleId, int messageId, int buttonId, boolean triggerDialog) {
        firstUseDialogCheck = true;
        firstUseDialogTitleId = titleId;
        firstUseDialogMessageId = messageId;
        firstUseDialogButtonId = buttonId;
        firstUseDialogTriggerEnabled = triggerDialog;
    }

    public void onHelpClicked() {
        HelpActivity.startActivity(activity);
    }

    public void onDumpBitmapsClicked() {
        Image.BITMAP_TRACKER.list();
    }

    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    public void startOrientationListener() {

        logger.debug("Starting orientation listener.");
        // A second start while a listener exists does nothing; stopOrientationListener clears the
        // field so a restart builds a new one.
        if (orientationEventListener == null) {
            orientationEventListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {

                @Override
                public void onOrientationChanged(int degree) {
                    // Raw sensor degrees are reduced to a DeviceOrientation, and only a change of
                    // that value triggers the rotation logic below.
                    DeviceOrientation newCompass = DeviceOrientation.fromDegrees(degree);
                    if (lastOrientation != newCompass) {

                        // distA is the ordinal gap one way round; distB is the gap the other way
                        // round the cycle of values.
                        int distA = Math.abs(lastOrientation.ordinal() - newCompass.ordinal());
                        int distB = Math.abs(DeviceOrientation.values().length - distA);

                        boolean wToN = lastOrientation == DeviceOrientation.LAYING_LEFT && newCompass == DeviceOrientation.UPRIGHT;
                        boolean nToW = lastOrientation == DeviceOrientation.UPRIGHT && newCompass == DeviceOrientation.LAYING_LEFT;

                        // Moving to a higher ordinal counts as clockwise, except that the wrap
                        // cases are forced: LAYING_LEFT to UPRIGHT is clockwise and UPRIGHT to
                        // LAYING_LEFT is not.
                        boolean cw = !nToW && (wToN || newCompass.ordinal() > lastOrientation.ordinal());

                        // Takes the shorter way round; if values() held four entries, a gap of
                        // distA=3 gives distB=1, so the turn is 90 degrees, negated when
                        // clockwise.
                        int rotate = (Math.min(distA, distB) * 90) * ((cw) ? -1 : 1);

                        int fromOrientation = lastDegree;
                        // The total is not wrapped, so for example UPRIGHT to a clockwise
                        // neighbour sends (0, -90) and then the next clockwise step sends (-90,
                        // -180).
                        lastDegree += rotate;
                        int toOrientation = lastDegree;

                        getClient().onDeviceOrientationChange(fromOrientation, toOrientation);
                        lastOrientation = newCompass;

                        logger.debug("Facing: " + newCompass + ", distA=" + distA + ", distB=" + distB + ", rotate=" + rotate);
                    }
                }
            };

            // Without a usable sensor the client gets a single (0, 0) change; the listener stays
            // assigned, so isWatchingOrientation still returns true.
            if (orientationEventListener.canDetectOrientation()) {
                orientationEventListener.enable();
            } else {
                getClient().onDeviceOrientationChange(0, 0);
            }
        }
    }

    public void stopOrientationListener() {
        logger.debug("Stopping orientation listener.");
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        // Cleared even when already null, so a later startOrientationListener always builds a new
        // listener.
        orientationEventListener = null;
    }

    public boolean isWatchingOrientation() {
        return orientationEventListener != null;
    }

    /**
     * Second half of the button flip: hides the button that was rotated edge-on, shows the other
     * one and rotates it from edge-on back to flat.
     */
    public final class SwapViews implements Runnable {
        private boolean isFirstView;
        ImageView image1;
        ImageView image2;

        public SwapViews(boolean isFirstView, ImageView image1, ImageView image2) {
            this.isFirstView = isFirstView;
            this.image1 = image1;
            this.image2 = image2;
        }

        public void run() {
            // The pivot is the drawable's intrinsic centre, so the views are assumed to hold
            // drawables of the same size.
            final float centerX = image1.getDrawable().getIntrinsicWidth() / 2.0f;
            final float centerY = image1.getDrawable().getIntrinsicHeight() / 2.0f;
            Flip3dAnimation rotation;
            // isFirstView true means image1 was the visible view: it is hidden and image2 turns in
            // from -90 degrees; otherwise image1 returns from +90.
            if (isFirstView) {
                image1.setVisibility(View.GONE);
                image2.setVisibility(View.VISIBLE);
                image2.requestFocus();
                rotation = new Flip3dAnimation(-90, 0, centerX, centerY);
            } else {
                image2.setVisibility(View.GONE);
                image1.setVisibility(View.VISIBLE);
                image1.requestFocus();
                rotation = new Flip3dAnimation(90, 0, centerX, centerY);
            }
            // 500 ms with deceleration, matching the accelerating 500 ms first half, so the full
            // flip lasts about one second.
            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
            if (isFirstView) {
                image2.startAnimation(rotation);
            } else {
                image1.startAnimation(rotation);
            }
        }
    }

    private void flipCameraButton() {
        // Whichever of the two buttons is visible is rotated from flat to edge-on at 90 degrees;
        // DisplayNextView then swaps in the other.
        ImageView leftView = cameraButton.getVisibility() == View.VISIBLE ? cameraButton : captureButton;
        final float centerX = leftView.getDrawable().getIntrinsicWidth() / 2.0f;
        final float centerY = leftView.getDrawable().getIntrinsicHeight() / 2.0f;
        Flip3dAnimation rotation = new Flip3dAnimation(0, 90, centerX, centerY);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        // Passes true when the camera button is the one turning away, so SwapViews hides it and
        // brings in the capture button.
        rotation.setAnimationListener(new DisplayNextView(cameraButton.getVisibility() == View.VISIBLE ? true : false, cameraButton,
                captureButton));

        if (cameraButton.getVisibility() == View.VISIBLE) {

            cameraButton.startAnimation(rotation);
        } else {
            captureButton.startAnimation(rotation);
        }
    }

    // This class listens for the end of the first half of the animation.
    // It then posts a new action that effectively swaps the views when the container
    // is rotated 90 degrees and thus invisible.
    public final class DisplayNextView implements Animation.AnimationListener {
        private boolean mCurrentView;
        ImageView image1;
        ImageView image2;

        public DisplayNextView(boolean currentView, ImageView image1, ImageView image2) {
            mCurrentView = currentView;
            this.image1 = image1;
            this.image2 = image2;
        }

        public void onAnimationStart(Animation animation) {
        }

        /**
         * Posting defers the swap to the view's message queue, after the first half has ended at
         * 90 degrees with fillAfter holding it edge-on.
         */
        public void onAnimationEnd(Animation animation) {
            image1.post(new SwapViews(mCurrentView, image1, image2));
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    public RotateAnimation buildAnimation(int from, int to) {

        // Pivots on the view's own centre; the from and to values are in the same unwrapped
        // degrees that the orientation listener reports.
        RotateAnimation rotateUI = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // 200 ms with fillAfter, so the view keeps the final angle instead of snapping back.
        rotateUI.setDuration(200);
        rotateUI.setFillAfter(true);
        rotateUI.setInterpolator(new AccelerateDecelerateInterpolator());
        rotateUI.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                logger.debug("animatePortrait complete: from=" + from + ", to=" + to);
            }
        });
        return rotateUI;
    }

    public boolean isPortrait() {
        // Treats a null orientation as portrait; only UPRIGHT and UPSIDEDOWN count, and the LAYING
        // values count as landscape.
        return lastOrientation == null || lastOrientation == DeviceOrientation.UPRIGHT || lastOrientation == DeviceOrientation.UPSIDEDOWN;
    }

    /** Ensures that nothing can happen on the menu while we are not in a clickable state */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the menu from being shown at all while navigation is blocked.
        if (blockAllNav) {
            return false;
        }
        // The dump-bitmaps item is made visible only when the debug flag is on and the inflated
        // menu contains it.
        if (Debuggables.DEBUG_DUMP_MEMORY) {
            MenuItem dumpItem = menu.findItem(R.id.menu_dump_bitmaps);
            if (dumpItem != null) {
                dumpItem.setVisible(true);
            }
        }
        return true;
    }
}
