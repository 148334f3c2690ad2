/*
 * An abstract fragment activity base that hands nearly all of its Snapbucket behaviour to a
 * BaseSnapbucketDelegate built in the constructor. Framework callbacks for dialogs, the options
 * menu and item selection ask the delegate first and fall back to the superclass only when it
 * returns null or false. The other public methods forward orientation tracking, first-use dialogs,
 * bottom navigation, picture selection and button lookups straight to that same delegate.
 * Subclasses override the client hooks, which default here to no snaps manager, reward display
 * allowed and no tracking event.
 */
package com.bellazo.android.snapbucket.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;

import com.bellazo.android.commons.activity.BaseDelegate;
import com.bellazo.android.commons.location.GeoData;
import com.bellazo.android.snapbucket.DeviceOrientation;
import com.bellazo.android.snapbucket.SnapbucketState;
import com.bellazo.android.snapbucket.task.ImageProcAsyncTask;

import java.util.Map;

public abstract class BaseSnapbucketFragmentActivity
	extends BaseFragmentActivity
	implements SharedConstants, BaseSnapbucketDelegate.BaseSnapbucketDelegateClient {
    /**
     * Assigned in the constructor and read by every forwarding method below, so it is in place
     * before any lifecycle callback runs.
     */
    protected BaseSnapbucketDelegate delegate;

    public BaseSnapbucketFragmentActivity() {
    	    super();

		// The activity is passed twice: once as the host and once as the client whose hook methods
		// the delegate queries. getLogger() is called during construction, before onCreate.
		delegate = new BaseSnapbucketDelegate(this, this, getLogger());
    }
    
    /**
     * Exposes the Snapbucket delegate through the shared BaseDelegate type.
     */
    public BaseDelegate getDelegate() {
    	    return delegate;
    }

    @Override
    public boolean isUsingSnapsManager() {
        return false;
    }
    
    @Override
    public boolean disallowRewardDisplay() {
    	    return false;
    }
    
    @Override
    public String getSourceTrackingEvent() {
    	    return null;
    }

    /**
     * Empty hook that receives the previous and new orientation values; subclasses override it to
     * react to rotation.
     */
    public void onDeviceOrientationChange(int oldOrientation, int newOrientation) {
    }
    
    public void setBlockAllNav(boolean block) {
    	    delegate.setBlockAllNav(block);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	    delegate.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
 	   // A null result means the delegate has no dialog for this id, so the superclass gets a
 	   // turn; otherwise the delegate's dialog wins.
 	   Dialog dialog = delegate.onCreateDialog(id);       

	   if (dialog == null) {
		   dialog = super.onCreateDialog(id);
	   }
	   
	   return dialog;
    }           

    @Override
    protected DialogFragment onCreateDialogFragment(int id, Bundle args) {
 	   // Same delegate-first rule as onCreateDialog, applied to fragment-based dialogs and their
 	   // argument bundle.
 	   DialogFragment dialog = delegate.onCreateDialogFragment(id, args);       

	   if (dialog == null) {
		   dialog = super.onCreateDialogFragment(id, args);
	   }
	   
	   return dialog;
    }           
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // A true result means the delegate consumed the item, so the superclass is skipped.
        boolean handled = delegate.onOptionsItemSelected(item);

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
	}

    public boolean onPrepareOptionsMenu(Menu menu) {
        // The superclass still prepares the menu, but its return value is dropped; only the
        // delegate's answer decides whether the menu is shown.
        super.onPrepareOptionsMenu(menu);

        return delegate.onPrepareOptionsMenu(menu);
    }

    public Object getLastNonConfigurationInstanceState(String key) {
        return delegate.getLastNonConfigurationInstanceState(key);
    }
    
    public Map<String, Object> getLastNonConfigurationInstanceStateMap() {
        return delegate.getLastNonConfigurationInstanceStateMap();
    }    
    
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super, so the delegate's keys sit alongside the framework's in the same
        // bundle.
        delegate.onSaveInstanceState(outState);

        // Drop the saved support-library fragment state so it is not restored
        outState.remove("android:support:fragments");        
    }
    
    /**
     * Fills the map kept across configuration changes; values are read back by key through
     * getLastNonConfigurationInstanceState.
     */
    public void onSaveNonConfigurationInstanceState(Map<String, Object> stateMap) {
        delegate.onSaveNonConfigurationInstanceState(stateMap);        
    }
    
    public void startOrientationListener() {
        delegate.startOrientationListener();
    }
    
    public void stopOrientationListener() {
        delegate.stopOrientationListener();
    }
    
    public boolean isWatchingOrientation() {
        return delegate.isWatchingOrientation();
    }
    
    public DeviceOrientation getLastOrientation() {
        return delegate.getLastOrientation();
    }
    
    public boolean isPortrait() {
        return delegate.isPortrait();
    }
    
    public boolean isScreenOn() {
        return delegate.isScreenOn();
    }

    public SnapsManagerClient getSnapsMgrClient() {
        return delegate.getSnapsMgrClient();
    }

    @Override
    public void onClick(View v) {
        // Every click delivered to this activity as a listener goes to the delegate.
        delegate.onClick(v);
    }
    
    public void onPictureSelected(Uri sourceUri, GeoData gpsData) {
        delegate.onPictureSelected(sourceUri, gpsData);
    }
    
    public void showImageProcErrorDialog(ImageProcAsyncTask.ProcessingError errorType) {
        delegate.showImageProcErrorDialog(errorType);
    }

    /**
     * The three overloads differ only in whether custom title, message and button resource ids and
     * the trigger flag are supplied.
     */
    public void setUpFirstUseDialog(boolean setUpTrigger) {
        delegate.setUpFirstUseDialog(setUpTrigger);
    }

    public void setUpFirstUseDialog(int titleId, int messageId, int buttonId) {
        delegate.setUpFirstUseDialog(titleId, messageId, buttonId);
    }

    public void setUpFirstUseDialog(int titleId, int messageId, int buttonId, boolean setUpTrigger) {
        delegate.setUpFirstUseDialog(titleId, messageId, buttonId, setUpTrigger);
    }
    
    public void markFirstUseDialogDisplayed() {
        delegate.markFirstUseDialogDisplayed();
    }

    /**
     * Returns the delegate's boolean result for the first-use dialog check.
     */
    public boolean doFirstUseDialogCheck() {
        return delegate.doFirstUseDialogCheck();
    } 

    public void inflateBottomNavButtons() {
        delegate.inflateBottomNavButtons();
    }

    public void inflateBottomNavOptions(Menu menu) {
        delegate.inflateBottomNavOptions(menu);
    }

    public SnapbucketState getSnapbucketState() {
        return delegate.getSnapbucketState();
    }
    
    public boolean isProcessingSelection() {
        return delegate.isProcessingSelection();
    }

    /**
     * The button getters return views held by the delegate.
     */
    public Button getCommunityButton() {
        return delegate.getCommunityButton();
    }
    public Button getProfileButton() {
        return delegate.getProfileButton();
    }
    public ImageButton getCameraButton() {
        return delegate.getCameraButton();
    }
    public ImageButton getCaptureButton() {
        return delegate.getCaptureButton();
    }
    public Button getCameraRollButton() {
        return delegate.getCameraRollButton();
    }
    public Button getTipButton() {
        return delegate.getTipButton();
    }
    /**
     * Rotation angles are passed in degrees, for example 0 to 90.
     */
    public RotateAnimation buildAnimation(int fromDegrees, int toDegrees) {
        return delegate.buildAnimation(fromDegrees, toDegrees);
    }
}
