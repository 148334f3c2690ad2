/*
 * Shows the user's image under a chosen effect set, lets the user save, rename or delete custom
 * sets, and on forward renders the final image and moves to the next screen. onCreate wires the
 * nav bar, preview view, effect selector and set label. Choosing a set in the selector stores it
 * as the current preview set in the shared SnapbucketState and asks the PreviewFactory for a
 * preview, which comes back through onPreviewReady. onSave either moves on at once or starts an
 * ImageProcessingClient whose result arrives in onSaved, and both paths end in navigateNext, which
 * writes the snap record and picks the next activity. Most working data lives in SnapbucketState
 * rather than in fields.
 */
package com.bellazo.android.snapbucket.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.dialog.AlertDialog;
import com.bellazo.android.commons.dialog.DialogPresenter;
import com.bellazo.android.commons.location.GeoData;
import com.bellazo.android.commons.media.InvalidMediaUriException;
import com.bellazo.android.commons.media.MediaItem;
import com.bellazo.android.commons.media.MediaItemNotFoundException;
import com.bellazo.android.commons.media.MediaStoreProvider;
import com.bellazo.android.commons.utils.DialogUtils;
import com.bellazo.android.commons.widget.OnLayoutListener;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.SnapbucketState;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager;
import com.bellazo.android.snapbucket.core.preview.PreviewCache;
import com.bellazo.android.snapbucket.core.preview.PreviewFactory;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.db.SnapsBO;
import com.bellazo.android.snapbucket.dialog.SharedDialogs;
import com.bellazo.android.snapbucket.gaming.RewardManager;
import com.bellazo.android.snapbucket.gaming.SaveSetRewardRule;
import com.bellazo.android.snapbucket.service.ImageProcessingClient;
import com.bellazo.android.snapbucket.service.ImageProcessingResult;
import com.bellazo.android.snapbucket.service.ProcessEffectResult;
import com.bellazo.android.snapbucket.storage.ImageStorage;
import com.bellazo.android.snapbucket.supplier.CustomSetSupplier;
import com.bellazo.android.snapbucket.supplier.EffectCategory;
import com.bellazo.android.snapbucket.supplier.EffectRecord;
import com.bellazo.android.snapbucket.supplier.MasterEffectSupplier;
import com.bellazo.android.snapbucket.supplier.SetId;
import com.bellazo.android.snapbucket.supplier.SetRecord;
import com.bellazo.android.snapbucket.task.ImageProcAsyncTask;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;
import com.bellazo.android.snapbucket.widget.EffectSelector;
import com.bellazo.android.snapbucket.widget.NavBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process effect sets so that the user can choose one to retouch their snap.
 */
public class PersonalizeActivity extends BaseSnapbucketActivity {
	
	private static final Logger logger = LoggerFactory.getLogger(PersonalizeActivity.class);

	/**
	 * Returned by getSource and passed to MyProfileActivity as the source when navigateNext routes
	 * a logged-out user there.
	 */
	private static final String SOURCE = "style";
	
	/**
	 * Read in onCreate; the media URI travels as a string and is parsed again in
	 * loadStateForMediaUri.
	 */
	public static final String EXTRA_MEDIA_URI = "media_uri";
	public static final String EXTRA_GEO_DATA = "geo_data";
	
	// dialogs
	private static final int DIALOG_PROCESSING_FINAL_IMAGE = 1;
    /**
     * Ids for showDialog; onCreateDialog gives the PreviewFactory the first chance at each id, so
     * these must not clash with ids the factory handles.
     */
    private static final int DIALOG_SET_LIMIT_REACHED = 3;
    private static final int DIALOG_DELETE_CONFIRMATION = 4;
	private static final int DIALOG_SAVE_EDIT_SET = 20;
	
	/**
	 * Quality passed to processEffect for the final render only.
	 */
	private static final int FINAL_IMAGE_QUALITY = 100;
	
	/**
	 * Passed to SnapbucketPreferenceManager.incrementSaveCount on every successful save in
	 * navigateNext.
	 */
	private static final int PROMOTE_LOGIN_THRESHOLD = 5;

    /**
     * When the custom set count is at or above this value, tapping the set label shows the limit
     * dialog instead of the save/edit dialog, even when the current set is already saved.
     */
    private static final int CUSTOM_SET_LIMIT = 20;
	
	/**
	 * Starts with no extras, so onCreate loads no media and the activity works on the image
	 * already held in SnapbucketState.
	 */
	public static void startActivity(Context context) {
		Intent intent = new Intent(context, PersonalizeActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * mediaUri must be non-null because toString is called on it; geoData is stored as a
	 * Parcelable extra and read back with getParcelableExtra.
	 */
	public static void startActivity(Context context, Uri mediaUri, GeoData geoData) {
		Intent intent = new Intent(context, PersonalizeActivity.class);
		intent.putExtra(EXTRA_MEDIA_URI, mediaUri.toString());
		intent.putExtra(EXTRA_GEO_DATA, geoData);
		context.startActivity(intent);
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
    public boolean isUsingSnapsManager() {
        return true;
    }
	
	/**
	 * Builds preview bitmaps for the current preview set and hands them back through the listener
	 * set in onCreate.
	 */
	private PreviewFactory previewFactory;

	private NavBar navBar;

	private com.bellazo.android.commons.widget.ImageView previewImageView;
	private EffectSelector effectSelector;
	private LinearLayout llSetLabel;
	private ImageView ivSetIcon;
	private TextView tvSetLabel;
	
	/**
	 * Non-null only while a final render is running: set in onSave and cleared in onSaved or when
	 * the progress dialog is cancelled. onSaved compares the calling client with this field to
	 * drop results from a client that was already cancelled.
	 */
	private ImageProcessingClient processFinalImageImc;
	
	/**
	 * Captured when the save/edit dialog is built; the save button and the delete confirmation
	 * both act on this set.
	 */
	private SetId editingSetId;

	/**
	 * Set when the media URI cannot be loaded, and checked in onPreviewImageLayedOut so no preview
	 * is requested for an image that failed to load.
	 */
	private boolean loadError;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.personalize);
        
		// setup the dialog, once we know its been viewed we wont do it again
        setUpFirstUseDialog(R.string.stylize_dialog_first_use_title, R.string.stylize_dialog_first_use_message, R.string.stylize_dialog_first_use_button_text, false);
        
        // Preview requests made later in onSetChanged and onPreviewImageLayedOut return their
        // result asynchronously through this listener rather than as a return value.
        this.previewFactory = new PreviewFactory(this, getSnapbucketState(), PreviewFactory.Mode.PERSONALIZATION);
        this.previewFactory.setOnPreviewReadyListener(new PreviewFactory.OnPreviewReadyListener() {
			
			@Override
			public void onPreviewReady(Bitmap preview) {
				PersonalizeActivity.this.onPreviewReady(preview);
			}
		});
        
        // loadStateForMediaUri clears the current preview set, so the null check further down then
        // falls back to NON_SET for a newly picked image.
        if (getIntent().hasExtra(EXTRA_MEDIA_URI)) {
			loadStateForMediaUri(getIntent().getStringExtra(EXTRA_MEDIA_URI), 
					(GeoData) getIntent().getParcelableExtra(EXTRA_GEO_DATA));
		}
		
		this.navBar = (NavBar) findViewById(R.id.nb_nav);
		// Both nav buttons disable the bar on click so a second tap does nothing; it is enabled
		// again in onStart, when the render dialog is cancelled, or on a failed save.
		this.navBar.setBackButtonListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				navBar.setEnabled(false);
				finish();
			}
		});
		this.navBar.setForwardButtonListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				navBar.setEnabled(false);
				onSave();
			}
		});
		
        // The preview size is known only after layout, so the first preview request for this
        // screen comes from this listener rather than from onCreate.
        this.previewImageView = (com.bellazo.android.commons.widget.ImageView)findViewById(R.id.iv_img_preview);
        this.previewImageView.setOnLayoutListener(new OnLayoutListener() {
			
        	@Override
        	public void onLayout(View view, boolean changed, int left, int top, int right, int bottom) {
        		onPreviewImageLayedOut(changed, left, top, right, bottom);
        	}
		});
        
        //this is where we set the effect icons in the bottom scroller
        this.effectSelector = (EffectSelector)findViewById(R.id.es_effects);
        this.effectSelector.setEffectSelectorListener(new EffectSelector.EffectSelectorListener() {
			
			@Override
			public void onSetChanged(SetRecord setRecord, EffectRecord setComponentRecord) {
				PersonalizeActivity.this.onSetChanged(setRecord, setComponentRecord);
			}
		});
        
        // Guarantees a non-null current preview set, which updateSetLabel, onSetLabelClick and
        // onSave all read.
        SetId currentSet = getSnapbucketState().getCurrentPreviewSet();
        if (currentSet == null) {
        	currentSet = MasterEffectSupplier.NON_SET;
        	getSnapbucketState().setCurrentPreviewSet(currentSet);
        }

        //this is where we save the set.
        this.llSetLabel = (LinearLayout)findViewById(R.id.ll_set_label);
        this.llSetLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PersonalizeActivity.this.onSetLabelClick();
			}
		});
        
        this.tvSetLabel = (TextView)findViewById(R.id.tv_set_label);
        this.ivSetIcon = (ImageView)findViewById(R.id.iv_set_icon);
        // Needs the label views found above and the current preview set settled just before.
        updateSetLabel();
        
        startOrientationListener();
        
        // Clears the singleton PreviewCache once per creation, after this activity's image state
        // has been loaded.
        PreviewCache.getInstance().clear();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
        // The factory returns null for ids it does not own; only then are this activity's ids and
        // the superclass tried.
        Dialog dialog = previewFactory.onCreateDialog(id);
        
        if (dialog == null) {
	        switch (id) {
	        	case DIALOG_PROCESSING_FINAL_IMAGE:
	        		dialog = createProcessingFinalImageDialog();
	        		return dialog;
	            case DIALOG_SET_LIMIT_REACHED:
	                dialog = createSetLimitDialog();
	                return dialog;
	        	case DIALOG_DELETE_CONFIRMATION:
	                dialog = createDeleteConfirmDialog();
	                return dialog;
	        	case DIALOG_SAVE_EDIT_SET:
	        		dialog = createSaveEditSetDialog();
	        		return dialog;
	        	// Only FILE_ERROR and UNEXPECTED get the finishing variant; for any other error
	        	// the override returns null and the superclass builds the dialog.
	        	case SharedDialogs.DIALOG_IMAGE_PROCESSING_ERROR: // image processing error dialog
	        		dialog = overrideImgProcErrorDialog();
	        		if (dialog != null) return dialog;
	        }
	        
	        dialog = super.onCreateDialog(id);
        }
        
        return dialog;
	}
			
	//here is where we show the error message.
	private Dialog overrideImgProcErrorDialog() {
		Dialog dialog = null;
		
		// Reads the last processing error recorded by the inherited delegate, so the dialog
		// reflects the most recent failure at the moment it is built.
		final ImageProcAsyncTask.ProcessingError error = delegate.getLastProcessingError();
		if (error == ImageProcAsyncTask.ProcessingError.FILE_ERROR || error == ImageProcAsyncTask.ProcessingError.UNEXPECTED) {
			dialog = SharedDialogs.createImageProcessingErrorDialog(this, error, new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissing this error dialog closes the activity unless it is already
					// finishing.
					PersonalizeActivity activity = PersonalizeActivity.this;
					if (!activity.isFinishing()) {
						activity.finish();
					}
				}
			});
		}
		
		return dialog;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		startOrientationListener();
		
        //this normally on onCreate, however if a back button is fired in next activity these values will be lost
        //its important to set the preview image during onStart 
        if (getSnapbucketState().getCurrentPreviewImage() != null) {
            this.previewImageView.setImageBitmap(getSnapbucketState().getCurrentPreviewImage());
        }
        
        // Re-enables the nav bar that a back or forward click disabled before another activity
        // covered this one.
        navBar.setEnabled(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
        // The orientation listener keeps running through a pause while the screen is on; onStop
        // always stops it.
        if (!isScreenOn()) {
        	stopOrientationListener();
        }
	}

	@Override
	protected void onStop() {
		stopOrientationListener();
        
        // Detaches the drawable's callback and clears both the drawable and the bitmap, so the
        // stopped view holds no image; onStart restores it from the state's current preview image.
        final Drawable drawable = previewImageView.getDrawable();
        if (drawable != null) {
        	drawable.setCallback(null);
        }
        this.previewImageView.setImageDrawable(null);
		this.previewImageView.setImageBitmap(null);
        
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.personalize, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
			case R.id.menu_back:
				finish();
				result = true;
				break;
			case R.id.menu_save_snap:
				onSave();
				result = true;
				break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
	public void onDeviceOrientationChange(int old, int current) {
		// buildAnimation comes from the base class and turns the old and new orientation into a
		// rotation that is played on the preview view only.
		final RotateAnimation animation = buildAnimation(old, current);
        this.previewImageView.startAnimation(animation);
	}
	
	/**
	 * Accepts only content URIs: a file URI and any other scheme both throw
	 * InvalidMediaUriException. The media item supplies the file URI, and the original and current
	 * pairs are both set to the same media store URI and file URI.
	 */
	private void loadStateForMediaUri(String mediaUriStr, GeoData geoData) {
		loadError = false;
		
		try {
			Uri mediaUri = Uri.parse(mediaUriStr);
			
			String uriScheme = mediaUri.getScheme();
			if (uriScheme.equals("file")) {
				throw new InvalidMediaUriException(mediaUri);
			} else if (!uriScheme.equals("content")) {
				throw new InvalidMediaUriException(mediaUri);
			}
			
			MediaItem mediaItem = MediaStoreProvider.getMediaItem(this, mediaUri);
			logger.debug("Selected media " + mediaUri + " (" + mediaItem.getFileUri() + ")");
			
			Uri mediaStoreUri = mediaUri;
			Uri fileUri = mediaItem.getFileUri();
			
			SnapbucketState state = getSnapbucketState();
			
			state.setOriginalMediaStoreUri(mediaStoreUri);
			state.setOriginalUri(fileUri);
			
			state.setCurrentMediaStoreUri(mediaStoreUri);
			state.setCurrentUri(fileUri);
			
			state.setImageSource(SnapbucketState.ImageSource.ALBUM_ROLL);
			state.setCaptureLocation(geoData);
			// Clearing the current set stops onSave from treating a set applied to an earlier
			// image as already applied to this one.
			state.setCurrentPreviewSet(null);
			state.setCurrentSet(null);
			
			// force a new snap
			state.setSnapId(0);
		} catch (MediaItemNotFoundException e) {
			logger.error("Can't find media item selected by user", e);
			loadError = true;
			// After loadError is set, layout events no longer request previews; the error is shown
			// through the inherited showImageProcErrorDialog.
			showImageProcErrorDialog(ImageProcAsyncTask.ProcessingError.SOURCE_ERROR);
		} catch (InvalidMediaUriException e) {
			logger.error("Invalid media item selected by user", e);
			loadError = true;
			showImageProcErrorDialog(ImageProcAsyncTask.ProcessingError.SOURCE_ERROR);
		}
	}
	
    private Dialog createProcessingFinalImageDialog() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.stylize_dialog_process_final_message));
        dialog.setIndeterminate(true);
        // Back or a touch outside the dialog runs the cancel listener below, which is the only way
        // to stop a final render that is in progress.
        dialog.setCancelable(true);
        // Cancelling detaches the listener, cancels the request and closes the client, so onSaved
        // ignores any result that still arrives. It also re-enables the nav bar that was disabled when saving began.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				DialogUtils.removeDialogSafe((DialogPresenter) PersonalizeActivity.this, DIALOG_PROCESSING_FINAL_IMAGE);
				
				processFinalImageImc.setImageProcessingListener(null);
				processFinalImageImc.cancelPendingOperation();
				processFinalImageImc.startClose();
                processFinalImageImc = null;
                
				navBar.setEnabled(true);
			}});
        
        return dialog;
    }
    
	private Dialog createSaveEditSetDialog() {
		final Dialog dialog = new Dialog(this, R.style.Theme_Dialog_Photobucket);
		
		dialog.setContentView(R.layout.set_edit_save_dialog);
		
		SnapbucketState state = getSnapbucketState();

		// oldSetId and editingSetId are the same object as the state's current preview set;
		// newSetId is a copy, so typing a new name changes nothing in the state until onSetSaved
		// runs.
		final SetId oldSetId = state.getCurrentPreviewSet();
		editingSetId = getSnapbucketState().getCurrentPreviewSet();
		final SetId newSetId = getSnapbucketState().getCurrentPreviewSet().copy();
		
		final EditText nameEt = (EditText) dialog.findViewById(R.id.et_name);
		// Only saved sets get their name filled in; for a new set the field starts empty, so Save
		// stays disabled until the user types a name.
		if (newSetId != null && newSetId.isPersisted()) {
			nameEt.setText(newSetId.getName());
		}
		
		Button deleteBtn = (Button) dialog.findViewById(R.id.b_delete);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_DELETE_CONFIRMATION);
			}
		});

		
		final Button saveBtn = (Button) dialog.findViewById(R.id.b_save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				newSetId.setName(nameEt.getText().toString());
				PersonalizeActivity.this.onSetSaved(editingSetId, newSetId);
			}
		});
		
		Button cancelBtn = (Button) dialog.findViewById(R.id.b_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogUtils.removeDialogSafe((DialogPresenter) PersonalizeActivity.this, DIALOG_SAVE_EDIT_SET);
			}
		});
		
		nameEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Save is enabled only when the trimmed text is non-empty; for example a name of
				// three spaces trims to length 0 and disables it.
				saveBtn.setEnabled(s.toString().trim().length() > 0);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		// Sets the starting state of the button, because the watcher runs only when the text
		// changes.
		saveBtn.setEnabled(nameEt.getText().toString().trim().length() > 0);

		// A saved set gets the edit title and a visible Delete button; an unsaved combination gets
		// the save title and no Delete.
		if (oldSetId.isPersisted()) {
			dialog.setTitle(R.string.set_edit_save_tv_title_edit);
			deleteBtn.setVisibility(View.VISIBLE);
		} else {
			dialog.setTitle(R.string.set_edit_save_tv_title_save);
			deleteBtn.setVisibility(View.GONE);
		}
		
		return dialog;
	}

    private Dialog createSetLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.stylize_dialog_set_limit_title);
        builder.setMessage(R.string.stylize_dialog_set_limit_message);
        // A null listener makes the button simply close the dialog.
        builder.setPositiveButton(R.string.stylize_dialog_set_limit_b_positive, null);
        
        return builder.create();
    }
    
	private Dialog createDeleteConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.stylize_dialog_delete_confirm_message);
		// Not cancelable, so the user must choose Yes or No.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.stylize_dialog_delete_confirm_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Deletes the set captured in editingSetId when the save/edit dialog was
						// built, not whatever set is current now.
						onDeleteSet(editingSetId);
					}
				});
		builder.setNegativeButton(R.string.stylize_dialog_delete_confirm_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						DialogUtils.removeDialogSafe((DialogPresenter) PersonalizeActivity.this, DIALOG_DELETE_CONFIRMATION);
					}
				});
		return builder.create();
	}
	
    private void onSetSaved(SetId oldSetId, SetId newSetId) {
    	// Removes the dialog rather than dismissing it, so the next showDialog builds it again
    	// from the then-current set. Nothing is saved when the name is unchanged; otherwise a new
    	// combination gets a fresh unsaved record, a saved set is looked up, and either one is
    	// written with the new name and the current preview image.
    	DialogUtils.removeDialogSafe((DialogPresenter) this, DIALOG_SAVE_EDIT_SET);
    	
    	if (newSetId.getName().equals(oldSetId.getName())) {
    		logger.debug("Name did not change, not saving.");
    	} else {
	    	SetRecord setRecord = null;
	    	
	    	boolean isNew = false;
	    	if (!newSetId.isPersisted()) {
	    		setRecord = CustomSetSupplier.INSTANCE.createUnsavedSetRecord(newSetId);
	    		isNew = true;
	    	} else {
	    		setRecord = MasterEffectSupplier.INSTANCE.findSet(oldSetId);
	    	}
	    	
	    	// Either lookup or insertOrUpdate may return null; then the state, the label and the
	    	// selector stay as they were.
	    	if (setRecord != null) {
    			setRecord = CustomSetSupplier.INSTANCE.insertOrUpdate(setRecord, newSetId.getName(), getSnapbucketState().getCurrentPreviewImage());
	    	}
	    	
	    	if (setRecord != null) {
	    		SetId setId = setRecord.getSetId();
	    		
	    		getSnapbucketState().setCurrentPreviewSet(setId);
				updateSetLabel();
				
				// One specific name, matched case-insensitively on a newly created set only,
				// unlocks all rewards, shows a toast and tracks an event.
				if (isNew && setId.getName().equalsIgnoreCase("tekcubotohP")) {
					RewardManager.INSTANCE.unlockAllRewards(false);
					Toast.makeText(this, "Ooh la la!", Toast.LENGTH_LONG).show();
					SnapbucketTracking.event("easter_egg_unlock_all_filters");
				}
				
				// Notified after every successful insert or rename, whether the set is new or not.
				SaveSetRewardRule.setSaved();
				
				effectSelector.refresh(EffectCategory.SETS, setId);
	    	}
    	}
    }

    /**
     * Both dialogs are removed so neither is reused from the cache with the deleted set; the
     * selector is then refreshed with the no-effect set.
     */
    private void onDeleteSet(SetId setId) {
		DialogUtils.removeDialogSafe((DialogPresenter) PersonalizeActivity.this, DIALOG_DELETE_CONFIRMATION);
		DialogUtils.removeDialogSafe((DialogPresenter) PersonalizeActivity.this, DIALOG_SAVE_EDIT_SET);
		
		CustomSetSupplier.INSTANCE.deleteSet(setId);
		
		effectSelector.refresh(EffectCategory.SETS, MasterEffectSupplier.NON_SET);
	}
	
	/**
	 * A null preview resets the selector; otherwise the new bitmap is shown before the old
	 * drawable's callback is detached.
	 */
	private void onPreviewReady(Bitmap preview) {
		if (preview == null) {
			logger.warn("Unable to generate preview");
			effectSelector.reset();
		} else {
			Drawable oldPreview = previewImageView.getDrawable();
			
			previewImageView.setImageBitmap(preview);
			
			if (oldPreview != null) {
				oldPreview.setCallback(null);
			}
		}
	}
	
    /**
     * When the new set differs in combination from the previous one, the current preview bitmap is
     * cleared from the view and recycled, unless it is the original preview image, and the preview
     * is tracked by component if one was given, otherwise by set. Choosing the same combination
     * skips this but still requests a fresh preview and updates the label.
     */
    private void onSetChanged(SetRecord setRecord, EffectRecord setComponentRecord) {
    	SnapbucketState state = getSnapbucketState();

    	SetId prevSet = getSnapbucketState().getCurrentPreviewSet(); 
		if (prevSet != null && !prevSet.equalsCombination(setRecord.getSetId())) {
			if (state.getCurrentPreviewImage() != null 
					&& state.getCurrentPreviewImage() != state.getOriginalPreviewImage()) {
				// The view is cleared before recycle so it never draws a recycled bitmap.
				previewImageView.setImageDrawable(null);
				state.getCurrentPreviewImage().recycle();
			}
			
			state.setCurrentPreviewImage(null);
			// Hints the VM to reclaim the dropped bitmap before the next preview is built.
			System.gc();
			
			if (setComponentRecord == null) {
        		SnapbucketTracking.trackPreviewed(setRecord);
        	} else {
        		SnapbucketTracking.trackPreviewed(setComponentRecord);
        	}
		}
		
		state.setCurrentPreviewSet(setRecord.getSetId());
		previewFactory.getCurrentPreview();
        
        updateSetLabel();
    }
    
    @Override
    public void onBackPressed() {
    	// Only the system back key resets the shared state; the nav bar back and the menu back
    	// call finish directly and keep it.
    	getSnapbucketState().reset();
    	
    	super.onBackPressed();
    }
    
    /**
     * updateSetLabel disables the label for the no-effect set, locked or promo sets and single
     * effects, so clicks arrive only for saved sets and unsaved combinations; an unknown set does
     * nothing.
     */
    private void onSetLabelClick() {
		SetId currentSet = getSnapbucketState().getCurrentPreviewSet();
		
		if (currentSet != null) {
    		SetRecord record = MasterEffectSupplier.INSTANCE.findSet(currentSet);
    		
    		if (record != null) {
    			boolean atLimit = (CustomSetSupplier.INSTANCE.getCustomSetCount() >= CUSTOM_SET_LIMIT);
    			if (atLimit) {
            		showDialog(DIALOG_SET_LIMIT_REACHED);
            	} else {
            		logger.debug("Showing edit/save dialog for set.");
            		// showDialog reuses a dialog created earlier for the same id, so removing it
            		// first makes onCreateDialog rebuild it from the current preview set.
            		DialogUtils.removeDialogSafe((DialogPresenter) this, DIALOG_SAVE_EDIT_SET);
            		
            		showDialog(DIALOG_SAVE_EDIT_SET);
            	}
    		}
    	}
    }

    private Rect getPreviewSize() {
    	// The rectangle starts at 0,0 and takes the view's measured width and height, not its
    	// position on screen.
    	return new Rect(0, 0, previewImageView.getWidth(),
    			previewImageView.getHeight());
    }

	private void onPreviewImageLayedOut(boolean changed, int left, int top, int right, int bottom) {
		// Acts only when the bounds changed, such as the first layout or a resize, and only when
		// the image loaded; a relayout with the same bounds requests nothing.
		if (changed && !loadError) {
			if (logger.isDebugEnabled()) {
				logger.debug("previewImageView dimensions: " + previewImageView.getWidth() + "x" + previewImageView.getHeight());
			}
			
            getSnapbucketState().setPreviewSize(getPreviewSize());
            previewFactory.getCurrentPreview();
		}
	}
	
    /**
     * Three cases: the set already applied reuses the current URIs; the no-effect set reuses the
     * original URIs with no processing; any other set is rendered in full size from the original
     * working image, with the progress dialog shown before the request starts.
     */
    private void onSave() {
		final SnapbucketState state = getSnapbucketState();
		final SetId set = state.getCurrentPreviewSet();
		SetRecord setRecord = MasterEffectSupplier.INSTANCE.findSet(set);
		
		if (set.equals(state.getCurrentSet())) {
			// we already applied this set, just go to the next activity
			navigateNext(set, state.getCurrentMediaStoreUri(), state.getCurrentUri());
		} else if (MasterEffectSupplier.INSTANCE.isNonEffect(set)) {
			// bypass if set is none
			SnapbucketTracking.trackApplied(setRecord);
			
			navigateNext(set, state.getOriginalMediaStoreUri(), state.getOriginalUri());
		} else {
			SnapbucketTracking.trackApplied(setRecord);
			
			processFinalImageImc = new ImageProcessingClient(this);
			processFinalImageImc.setImageProcessingListener(new ImageProcessingClient.ImageProcessingListener() {
				
				@Override
				public void onRequestCompleted(ImageProcessingClient source, ImageProcessingResult result) {
					PersonalizeActivity.this.onSaved(source, result);
				}
			});
			showDialog(DIALOG_PROCESSING_FINAL_IMAGE);
			
			// The final size is square, with both sides set to SnapbucketApp.getFinalImageSize().
			Rect finalSize = new Rect(0, 0, SnapbucketApp.getFinalImageSize(), SnapbucketApp.getFinalImageSize());
			
			processFinalImageImc.processEffect(state.getOriginalWorkingUri(), set, finalSize, ImageStorage.StorageType.SOMEWHERE, 
					null, FINAL_IMAGE_QUALITY, true, "PersonalizeActivity.onSave");
		}
    }
    
    private void onSaved(ImageProcessingClient imc, ImageProcessingResult result) {
    	// Results from a client that was cancelled or replaced no longer match the field and are
    	// only logged.
    	if (imc != this.processFinalImageImc) {
    		logger.warn("onSaved: imc != processFinalImageImc");
    	} else {
    		// The client is closed and cleared before the result is handled, so a later cancel or
    		// result cannot reach it.
    		processFinalImageImc.startClose();
			processFinalImageImc = null;
			DialogUtils.dismissDialogSafe((DialogPresenter) this, DIALOG_PROCESSING_FINAL_IMAGE);
			
			if (result.isSuccess()) {
				// On success the result is cast to ProcessEffectResult, whose set, media URI and
				// result URI become the new current values in navigateNext.
				ProcessEffectResult effectResult = (ProcessEffectResult) result;
				
				SnapbucketTracking.event("save_processed");
				navigateNext(effectResult.getSet(), effectResult.getMediaUri(), effectResult.getResultUri());
			} else {
				// On failure the nav bar is enabled again so the user can retry or go back.
				navBar.setEnabled(true);
				showImageProcErrorDialog(result.getError());
			}
    	}
    }

	/**
	 * Checks run in order: an unknown set leaves the label untouched; the no-effect set hides it;
	 * a locked or promo set shows a lock icon but stays disabled; a saved set shows an edit label;
	 * an unsaved set with more than one component shows a save label; anything else, such as a
	 * single effect, hides it. For example two combined effects that were never saved show the
	 * save label.
	 */
	private void updateSetLabel() {
		final SnapbucketState state = getSnapbucketState();

		SetRecord setRecord = MasterEffectSupplier.INSTANCE.findSet(state.getCurrentPreviewSet());
		if (setRecord == null) {
			// This should never happen
			logger.warn("SetRecord not found, can't update label: " + state.getCurrentPreviewSet());
		} else if (MasterEffectSupplier.INSTANCE.isNonEffect(setRecord.getId())) {
			// There is no point in showing a label for NON_EFFECT
			llSetLabel.setVisibility(View.GONE);
			llSetLabel.setEnabled(false);
		} else if (setRecord.isSystemLocked() || setRecord.hasPromoComponent()) {
			tvSetLabel.setText(setRecord.getName());
			ivSetIcon.setImageResource(R.drawable.set_lock);
			
			llSetLabel.setVisibility(View.VISIBLE);
			llSetLabel.setEnabled(false);
		} else if (setRecord.isPersisted()) {
			tvSetLabel.setText(getString(R.string.stylize_set_edit, setRecord.getName()));
			ivSetIcon.setImageResource(R.drawable.set_edit);
			
			llSetLabel.setVisibility(View.VISIBLE);
			llSetLabel.setEnabled(true);
		} else if (setRecord.getSetId().getSetComponents().size() > 1) {
			tvSetLabel.setText(getString(R.string.stylize_set_save, setRecord.getName()));
			ivSetIcon.setImageResource(R.drawable.set_save);
			
			llSetLabel.setVisibility(View.VISIBLE);
			llSetLabel.setEnabled(true);
		} else {
			llSetLabel.setVisibility(View.GONE);
			llSetLabel.setEnabled(false);
		}
	}
	
	/**
	 * The state is updated before the database call, so the set and URIs are kept even if
	 * persisting fails. A snap id of zero or less, as loadStateForMediaUri sets for a newly picked
	 * image, starts a new snap and stores its id; otherwise the existing snap's styling is
	 * updated.
	 */
	private void navigateNext(SetId set, Uri finalMediaStoreUri, Uri finalUri) {
		SnapbucketState state = getSnapbucketState();

        state.setCurrentSet(set);
        state.setCurrentMediaStoreUri(finalMediaStoreUri);
        state.setCurrentUri(finalUri);

        try {
        	Snap snap = null;
        	if (state.getSnapId() <= 0) {
        		snap = getSnapsMgrClient().getSnapsBO().startNewSnap(state);
        		state.setSnapId(snap.id);
        	} else {
        		snap = getSnapsMgrClient().getSnapsBO().getById(state.getSnapId());
        		getSnapsMgrClient().getSnapsBO().updateStyling(snap, state);
        	}
        	
        	// Routing: a logged-out user whose returned save count is 1 goes to
        	// PromoteLoginActivity, a logged-in user to ShareActivity, and any other logged-out
        	// user to MyProfileActivity.
        	int saveCount = SnapbucketPreferenceManager.incrementSaveCount(PROMOTE_LOGIN_THRESHOLD);
        	
        	if (!Host.isLoggedIn() && saveCount == 1) {
        		PromoteLoginActivity.startActivity(this);
        	} else if (Host.isLoggedIn()) {
        		ShareActivity.startActivity(this);
        	} else {
        		MyProfileActivity.startActivity(this, SOURCE);
        	}
        }
        catch (SnapsBO.SnapBOException e) {
        	if (logger.isErrorEnabled()) {
	          logger.error("Failed to persist snap record.", e);
        	}
        	
			// On a persistence failure the nav bar is enabled again and the shared processing
			// error dialog is shown instead of moving on.
			navBar.setEnabled(true);
	          // image processing error dialog
	          showDialog(SharedDialogs.DIALOG_IMAGE_PROCESSING_ERROR);
        }
	}

}
