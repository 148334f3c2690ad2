/*
 * Drives the share screen for one snap: it loads the snap, shows its preview, lets the user enter
 * what/where text, pick friends and choose sharing services, then records the share and hands off
 * to the media detail screen. onCreate wires the views and listeners and restores an
 * ActivityState, either the live object from the previous configuration or a partial copy from the
 * Bundle. onStart loads the snap record and its who tags. The forward button or done menu runs
 * startShareProcess, which reports rewards, persists the share through SnapsBO, opens
 * MediaDetailActivity, resets the shared SnapbucketState and finishes. Configuring a service
 * launches ConfigureShareActivity, and its result may start an async destinations refresh under a
 * modal progress dialog.
 */
package com.bellazo.android.snapbucket.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.activity.share.ConfigureShareActivity;
import com.bellazo.android.commons.location.GeoData;
import com.bellazo.android.commons.share.SharingService;
import com.bellazo.android.commons.share.SharingServiceProvider;
import com.bellazo.android.commons.upload.queue.QueueItem;
import com.bellazo.android.commons.utils.DefaultSimpleAsyncTaskListener;
import com.bellazo.android.commons.utils.DialogUtils;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.commons.widget.ImageView;
import com.bellazo.android.commons.widget.OnLayoutListener;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketState;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager;
import com.bellazo.android.snapbucket.core.preview.PreviewFactory;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.db.SnapsBO;
import com.bellazo.android.snapbucket.gaming.CompleteTagRewardRule;
import com.bellazo.android.snapbucket.gaming.UploadRewardRule;
import com.bellazo.android.snapbucket.widget.NavBar;
import com.bellazo.android.snapbucket.widget.ShareServices;
import com.bellazo.api.service.model.Friend;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that handles the share screen.
 */
public class ShareActivity extends SecureActivity {
    /**
     * Label passed to the friend picker and media detail screens and returned by getSource.
     */
    private static final String SOURCE = "share";

    private static final Logger logger = LoggerFactory.getLogger(ShareActivity.class);

    /**
     * Keys carry the class name so they do not collide with other entries in the same Bundle or
     * non-configuration map.
     */
    private static final String STATE_PREFIX = ShareActivity.class.getName() + "_";
    private static final String STATE_ACTIVITY_STATE = STATE_PREFIX + "activity_state";
    private static final String STATE_DIALOG_MESSAGE = STATE_PREFIX + "error_dialog_message";
    private static final String STATE_FRIENDS_PICKED = STATE_PREFIX + "friends_picked";
    /**
     * Request codes that onActivityResult uses to tell the friend picker result (1) from the share
     * configuration result (2).
     */
    private static final short REQUEST_CODE_FRIEND_PICKER = 1;
    private static final short REQUEST_CONFIGURE_SHARE = 2;

    /**
     * onCreateDialog lets previewFactory claim ids first, so this id only reaches
     * onCreateDialogLocal when previewFactory returns null for it.
     */
    private static final int DIALOG_REFRESH_PROGRESS = 4928;

    private ShareServices shareServices;
    private NavBar navBar;
    private ImageView previewImageView;
    private PreviewFactory previewFactory;
    /**
     * Holds the snap, the picked friends and any running refresh task for the callbacks below;
     * null until onCreate restores it or onStart creates it.
     */
    private ActivityState state;
    private EditText whatTextEdit;
    private EditText whereTextEdit;
    private TextView whoTextView;
    private Button tagBtn;

    /*
     * Intents.
     */

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, ShareActivity.class);
        context.startActivity(intent);
    }

    /**
     * tryLoadingSnapState reads this extra with a default of 0 and acts only on positive ids.
     */
    public static void startActivity(Context context, Integer snapId) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra(SharedConstants.EXTRA_SNAP_ID, snapId);
        context.startActivity(intent);
    }

    @Override
    public String getSource() {
        return SOURCE;
    }

    @Override
    public boolean isUsingSnapsManager() {
        return true;
    }

    @Override
    public boolean disallowRewardDisplay() {
        return true;
    }

    /*
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share);

        this.navBar = (NavBar)findViewById(R.id.nb_nav);
        this.navBar.setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The nav bar is disabled so repeated taps cannot finish or share twice; onStart
                // enables it again.
                ShareActivity.this.navBar.setEnabled(false);
                ShareActivity.this.finish();
            }
        });
        this.navBar.setForwardButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareActivity.this.navBar.setEnabled(false);
                startShareProcess();
            }
        });

        this.shareServices = (ShareServices)findViewById(R.id.share_services);
        this.shareServices.setShareServicesListener(new ShareServices.ShareServicesListener() {
            @Override
            public void onConfigureShare(SharingService service) {
                ShareActivity.this.onConfigureShare(service);
            }

            @Override
            public void onToggleShare(SharingService service, boolean enabled) {
                ShareActivity.this.onToggleShare(service, enabled);
            }
        });

        this.previewImageView = (ImageView)findViewById(R.id.iv_preview);
        // The preview size is recorded only after layout, when the view has real measured
        // dimensions.
        previewImageView.setOnLayoutListener(new OnLayoutListener() {
            @Override
            public void onLayout(View view, boolean changed, int l, int t, int r, int b) {
                onPreviewImageLayedOut(changed, l, t, r, b);
            }
        });
        this.whatTextEdit = (EditText)findViewById(R.id.et_what);
        this.whereTextEdit = (EditText)findViewById(R.id.et_where);
        this.whoTextView = (TextView)findViewById(R.id.tv_who_details);

        // In SHARING mode the factory produces the preview asynchronously and reports it through
        // onPreviewReady.
        this.previewFactory = new PreviewFactory(this, getSnapbucketState(), PreviewFactory.Mode.SHARING);
        this.previewFactory.setOnPreviewReadyListener(new PreviewFactory.OnPreviewReadyListener() {
            @Override
            public void onPreviewReady(Bitmap preview) {
                ShareActivity.this.onPreviewReady(preview);
            }
        });

        // Get the activity state object saved earlier.
        this.state = (ActivityState) getLastNonConfigurationInstanceState(STATE_ACTIVITY_STATE);
        if (state == null && savedInstanceState != null) {
            state = new ActivityState();
            state.restore(savedInstanceState);
        }

        // Register our refresh completed listener?
        if (state != null && state.refreshTask != null) {
            registerRefreshTaskListener();
        }

        tagBtn = ((Button)findViewById(R.id.btn_tag));
        tagBtn.setOnClickListener(new View.OnClickListener() {
            /*
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                // Tagging friends requires Facebook to be configured; otherwise the Facebook
                // configuration screen opens instead of the picker.
                boolean enabled = SharingService.FACEBOOK.isConfigured();
                if(enabled) {
                    // The current selection is passed so the picker can start from it.
                    FriendPickerActivity.startActivityForResult(ShareActivity.this, SOURCE, REQUEST_CODE_FRIEND_PICKER, state.friendsPicked);
                }else {
                    onConfigureShare(SharingService.FACEBOOK);
                }
            }
        });

        // set on click listener for ll_scroll_view_content
        findViewById(R.id.ll_scroll_view_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the empty content area dismisses the soft keyboard.
                InputMethodManager mgr = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(whatTextEdit.getWindowToken(), 0);
            }
        });

    }

    /*
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /*
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // state can still be null here when neither the previous instance nor the Bundle supplied
        // one.
        if (state == null) {
            // Restore the activity state object if it still exists.
            state = (ActivityState)getLastNonConfigurationInstanceState(STATE_ACTIVITY_STATE);
            if (state == null) {
                // Nothing was there so create a new one.
                state = new ActivityState();
            }
        }
        // Restore the intent data if necessary.
        if (!tryLoadingSnapState()) {
            // Make sure we have a current preview (which may refresh it).
            previewFactory.getCurrentPreview();
        }

        // The snap id comes from SnapbucketState, which tryLoadingSnapState fills in. A negative
        // id means there is no snap to share, and the screen finishes.
        if (getSnapbucketState().getSnapId() >= 0) {
            try {
                // The record is read again on every start so state.snap matches the database; a
                // read failure finishes the screen.
                state.snap = getSnapsMgrClient().getSnapsBO().getById(getSnapbucketState().getSnapId());
            } catch (SnapsBO.SnapBOException e) {
                logger.error("Unable to read snap", e);
                finish();
                return;
            }

            // Refresh the state of the sharing services.
            this.shareServices.refresh();

            // If we don't have friends picked store the one we have from the snap.
            if (state.friendsPicked == null) {
                readWhoTags();
            }

            // We're good.
            this.navBar.setEnabled(true);
        } else {
            // There's no snap data so just finish.
            finish();
        }
    }

    /*
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        // Freeing the ImageView to prevent memory leaks.

        // Get any drawable from the ImageView.
        Drawable d = previewImageView.getDrawable();
        if (d != null) {
            // Unlink the Drawable from the ImageView so we can free the memory.
            d.setCallback(null);
        }
        // And force the ImageView to free the memory as well.
        previewImageView.setImageDrawable(null);
        previewImageView.setImageBitmap(null);

        super.onStop();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive while the activity is finishing are ignored.
        if (!isFinishing()) {
            switch (requestCode) {
                    // Handle the friends selected.
                case REQUEST_CODE_FRIEND_PICKER:
                    // The picker returns a serializable List<Friend> under "friends". Without that
                    // extra, for example after a cancel, the current selection stays unchanged.
                    if ((null != data) && (data.hasExtra("friends"))) {
                        onFriendsSelected((List<Friend>)data.getSerializableExtra("friends"));
                    }
                    break;
                    // See if we do need to reload destinations.
                case REQUEST_CONFIGURE_SHARE:
                    // Any result other than RESULT_OK starts a destinations refresh, while
                    // RESULT_OK shows the configuration-failure alert.
                    if (resultCode != RESULT_OK) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Share config result: result=" + resultCode + ". Reloading destinations.");
                        }

                        // Display a modal progress dialog and refresh the sharing service
                        // destination list.
                        showDialog(DIALOG_REFRESH_PROGRESS);
                        SharingServiceProvider provider = SharingServiceProvider.getInstance(getApplicationContext(),
                                Host.getInstance().getLoginManager().getUser());
                        // The task is kept in state so it survives a configuration change and can
                        // be detached by cancelRefresh.
                        SimpleAsyncTask refreshTask = state.refreshTask = provider.refresh();
                        refreshTask.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {
                            @Override
                            public void onPostExecute(SimpleAsyncTask task) {
                                refreshFinished();
                            }
                        });
                        // This break skips the shared break below, which only the RESULT_OK path
                        // reaches.
                        break;
                    } else {
                        DialogUtils.alertError(this, getString(R.string.preferences_share_config_fail));
                    }

                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // The style item finishes the screen and returns to the previous one.
            case R.id.menu_style:
                consumed = true;
                finish();
                break;
            // Done runs the same share process as the forward button, but without disabling the
            // nav bar first.
            case R.id.menu_done:
                consumed = true;
                startShareProcess();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        switch (item.getItemId()) {
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onSaveNonConfigurationInstanceState(Map<String, Object> map) {
        super.onSaveNonConfigurationInstanceState(map);
        // The whole state object, including the snap and any refresh task, is handed to the next
        // instance and picked up in onCreate or onStart.
        map.put(STATE_ACTIVITY_STATE, state);
    }

    /*
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only dialogMessage and friendsPicked reach the Bundle; onStart reloads the snap, and a
        // running refresh task is not kept.
        if (state != null) {
            state.save(outState);
        }
    }

    /*
     * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside the what field's bounds hides the keyboard and is reported as consumed;
        // a touch inside it gets the default handling.
        boolean result = true;

        if (!checkBounds(event)) {
            // if click is outside of what edittext - hide soft keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(whatTextEdit.getWindowToken(), 0);
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    /*
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // The preview factory may own some dialog ids; a null result means this id is not one of
        // them.
        Dialog dialog = previewFactory.onCreateDialog(dialogId);
        if (dialog == null) {
            dialog = onCreateDialogLocal(dialogId);
        }
        return dialog;
    }

    /**
     * See #onCreateDialog
     *
     * @param dialogId
     * @return
     */
    private Dialog onCreateDialogLocal(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_REFRESH_PROGRESS:
                dialog = createRefreshProgressDialog();
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    private Dialog createRefreshProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        // Cancelling with back runs cancelRefresh, so the dialog can be dismissed while the
        // refresh still runs.
        dialog.setCancelable(true);
        dialog.setIndeterminate(true);
        dialog.setTitle(R.string.share_dialog_refresh_title);
        dialog.setMessage(getString(R.string.share_dialog_refresh_message));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlgInf) {
                cancelRefresh();
            }
        });
        return dialog;
    }

    /**
     * Called after the layout of the preview image view.
     */
    private void onPreviewImageLayedOut(boolean changed, int l, int t, int r, int b) {
        // Only a change in bounds regenerates the preview, so repeated layout passes of the same
        // size cost nothing.
        if (changed) {
            logger.debug("previewImageView dimensions: " + previewImageView.getWidth() + "x"
                    + previewImageView.getHeight());

            // Update the current preview size which will be used when re-generating the preview.
            getSnapbucketState().setPreviewSize(getPreviewSize());

            // Force re-generation of the preview. Over-zealous but simple.
            previewFactory.getCurrentPreview();
        }
    }

    /**
     * Called when the friends have been selected.
     */
    private void onFriendsSelected(List<Friend> friends) {
        // Save friends locally.
        state.friendsPicked = friends;

        if (state.friendsPicked == null) {
            state.friendsPicked = Collections.emptyList();
        }

        // If we have a friends store them to the db.
        if (friends != null) {
            logger.debug("Friends picked: " + friends.size());

            try {
                getSnapsMgrClient().getSnapsBO().updateWhoTags(state.snap, friends);
            } catch (SnapsBO.SnapBOException e) {
                logger.error("Unable to persist selected friends", e);
            }
        }

        // Display the name of chosen friends in the text view.
        updateWhoTextView();
    }

    /**
     * Updates the who text view with the names of the friends stored.
     */
    private void updateWhoTextView() {
        // Names are joined with ", " and the last two characters are cut off, so Ann and Bob give
        // "Ann, Bob, " and then "Ann, Bob". An empty list hides the view. friendsPicked must not
        // be null here.
        StringBuilder buffer = new StringBuilder();
        for (Friend currFriend : state.friendsPicked) {
            buffer.append(currFriend.getName());
            buffer.append(", ");
        }

        if (buffer.length() == 0) {
            whoTextView.setText("");
            whoTextView.setVisibility(View.GONE);
        } else {
            whoTextView.setText(buffer.substring(0, buffer.length() - 2));
            whoTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the configuration needs to me changed.
     *
     * @param service
     */
    private void onConfigureShare(SharingService service) {
        // The result comes back under REQUEST_CONFIGURE_SHARE in onActivityResult.
        ConfigureShareActivity.startActivityForResult(this, REQUEST_CONFIGURE_SHARE, service
                .getServiceName());
    }

    private void onToggleShare(SharingService service, boolean enable) {
    }

    /*
     * Called after the refresh task completes.
     */
    private void onRefreshTaskCompleted() {
        // Remove the modal progress dialog.
        DialogUtils.removeDialogSafe((Activity) this, DIALOG_REFRESH_PROGRESS);

        // Update the sharing services to reflect the new configuration.
        shareServices.refresh();
    }

    /**
     * Returns a fresh preview size container.
     */
    private Rect getPreviewSize() {
        // The origin is always 0,0, so a 480x320 view gives Rect(0, 0, 480, 320).
        return new Rect(0, 0, previewImageView.getWidth(), previewImageView.getHeight());
    }

    /**
     * Removing the extra means later starts, such as returning from the picker or configuration
     * screens, do not overwrite the user's edits or reset SnapbucketState again. Returns true only
     * when a positive id matched a record.
     */
    protected boolean tryLoadingSnapState() {
        boolean loadedSnap = false;

        // Figure out what the snap id is if any.
        final int snapId = getIntent().getIntExtra(SharedConstants.EXTRA_SNAP_ID, 0);

        // Doing this to make sure we're idempotent.
        getIntent().removeExtra(SharedConstants.EXTRA_SNAP_ID);

        if (snapId > 0) {
            // A null result means no record exists for this id, and the method then returns false.
            Snap snap = getSnapsMgrClient().getSnapsBO().getByIdFriendly(snapId);
            if (snap != null) {
                // If we got a non-empty what and/or where from the last share display that
                // instead of getting it again from the db.
                if (!StringUtils.isEmpty(snap.displayWhat)) {
                    whatTextEdit.setText(snap.displayWhat);
                }
                if (!StringUtils.isEmpty(snap.displayWhere)) {
                    whereTextEdit.setText(snap.displayWhere);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Filling SnapbucketState with Snap record data.");
                }

                // The capture location is rebuilt from the GPS fields of the processed queue item.
                QueueItem snapPendingUpload = snap.processedQueueItem;
                GeoData location = new GeoData(snapPendingUpload.getGpsTime(), //
                        snapPendingUpload.getAltitude(), //
                        snapPendingUpload.getLongitude(), //
                        snapPendingUpload.getLatitude(), //
                        snapPendingUpload.getAccuracy());

                // This local variable is the shared SnapbucketState and shadows the ActivityState
                // field.
                SnapbucketState state = getSnapbucketState();

                // Rehydrate the snapbucket state object from the snap record.
                state.setOriginalMediaStoreUri(snap.originalQueueItem.getMediaUri());
                state.setOriginalUri(snap.originalQueueItem.getMediaUri());
                state.setOriginalPreviewImage(null);
                state.setOriginalWorkingUri(snap.originalQueueItem.getMediaUri());

                state.setCurrentMediaStoreUri(snap.processedQueueItem.getMediaUri());
                state.setCurrentPreviewImage(null);
                state.setCurrentPreviewSet(null);
                state.setCurrentSet(null);
                state.setCurrentUri(snap.processedQueueItem.getMediaUri());

                state.setImageSource(SnapbucketState.ImageSource.MY_SNAPS);
                state.setCaptureLocation(location);
                state.setCaptureOrientation(null);
                // Setting the snap id is what lets the id check in onStart pass.
                state.setSnapId(snap.id);

                loadedSnap = true;
            }
        }

        return loadedSnap;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Reports that we uploaded the current snap (for reward purposes), stores the share details
     * and resets the snapbucket state.
     */
    private void startShareProcess() {
        // The local state is SnapbucketState, while this.state is ActivityState.
        SnapbucketState state = getSnapbucketState();

        // Report completion of this upload.
        UploadRewardRule.uploadCompleted(this.state.snap);

        // Did we tag this upload?
        if (whatTextEdit.length() > 0 && whereTextEdit.length() > 0) {
            CompleteTagRewardRule.completedTagging(this.state.snap);
        }

        // Keep track of the snap we're sharing for later reward purposes.
        SnapbucketPreferenceManager.setRewardReferencePoint(this.state.snap.id);

        // Store the share activity state in the database.
        Collection<SharingService> services = shareServices.getSelectedServices();
        // Trimmed text is what gets stored.
        String what = whatTextEdit.getText().toString().trim();
        String where = whereTextEdit.getText().toString().trim();

        try {
            // A failed update is only logged, and the flow still continues to the detail screen.
            getSnapsMgrClient().getSnapsBO().updateToSend(this.state.snap, what, where, services, null);
        } catch (SnapsBO.SnapBOException e) {
            logger.error("Unable to update snap", e);
        }

        // Check if selected services contain Native Share.
        boolean isShared = false;
        for (SharingService service : services) {
            if (service == SharingService.NATIVE) {
                isShared = true;
                break;
            }
        }

        MediaDetailActivity.startActivity(this, SOURCE, this.state.snap, MediaDetailActivity.Mode.POST_SHARE, isShared);

        // Reset the snapbucket state for the next round.
        state.reset();

        finish();
    }

    /**
     * Call after we start a refresh task to register for its completed event.
     */
    private void registerRefreshTaskListener() {
        state.refreshTask.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {
            @Override
            public void onPostExecute(SimpleAsyncTask refreshTask) {
                refreshFinished();
            }
        });
    }

    private void onPreviewReady(Bitmap previewBitmap) {
        // A null bitmap is ignored, so the previous image stays.
        if (previewBitmap != null) {
            previewImageView.setImageBitmap(previewBitmap);
        }
    }

    /**
     * Cancel the current refresh task.
     */
    private void cancelRefresh() {
        // Detaching the listener means refreshFinished never runs for this task. The task itself
        // is not stopped here.
        if (state.refreshTask != null) {
            state.refreshTask.setSimpleAsyncTaskListener(null);
            state.refreshTask = null;
        }
    }

    /**
     * offset is the screen height minus the main layout height, which moves the field's screen Y
     * into the event's coordinates. For example, an 800 px screen and a 762 px layout give an
     * offset of 38, so a field at screen Y 200 maps to 162. The comparisons are strict, so the
     * edges count as outside.
     */
    private boolean checkBounds(MotionEvent event) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightMain = findViewById(R.id.ll_share_main).getMeasuredHeight();
        int offset = metrics.heightPixels - heightMain;

        int[] whatPos = new int[2];
        whatTextEdit.getLocationOnScreen(whatPos);
        int x = whatPos[0];
        int y = whatPos[1] - offset;

        return (event.getX() > x) && (event.getX() < (x + whatTextEdit.getMeasuredWidth())) //
                && (event.getY() > y) && (event.getY() < (y + whatTextEdit.getMeasuredHeight()));
    }

    /**
     * Read the who tags from the database.
     */
    private void readWhoTags() {
        // Get the current who tags.
        state.friendsPicked = SnapsBO.getTaggedFriends(state.snap);

        // Update who text view.
        updateWhoTextView();
    }

    /**
     * Clears the stored task, removes the dialog and refreshes the services. The tag button is
     * only ever enabled here, never disabled.
     */
    private void refreshFinished() {
        logger.debug("Refresh task completed");

        this.state.refreshTask = null;

        removePresenterDialog(DIALOG_REFRESH_PROGRESS);

        // Update the sharing services state.
        shareServices.refresh();

        if (SharingService.FACEBOOK.isConfigured())
        {
            tagBtn.setEnabled(true);
        }

    }

    // Class that holds the state of our activity.
    private static class ActivityState {
        // Snap record.
        public Snap snap;
        // List of friends selected.
        public List<Friend> friendsPicked;
        // Dialog message being displayed.
        public String dialogMessage;
        // The last refresh task submitted.
        public SimpleAsyncTask refreshTask;

        /**
         * Null fields are skipped, so restore reads null for them and onStart then reloads the who
         * tags. friendsPicked must be a Serializable list implementation for the cast to succeed.
         */
        public void save(Bundle out) {
            if (dialogMessage != null) {
                out.putString(STATE_DIALOG_MESSAGE, dialogMessage);
            }
            if (friendsPicked != null) {
                out.putSerializable(STATE_FRIENDS_PICKED, (Serializable)friendsPicked);
            }
        }

        @SuppressWarnings("unchecked")
        public void restore(Bundle in) {
            // snap and refreshTask are not restored and stay null.
            dialogMessage = in.getString(STATE_DIALOG_MESSAGE);
            friendsPicked = (List<Friend>) in.getSerializable(STATE_FRIENDS_PICKED);
        }
    }
}
