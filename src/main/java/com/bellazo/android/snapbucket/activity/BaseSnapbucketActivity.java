/*
 * Abstract activity base that hands lifecycle callbacks, menu, dialog, orientation, first-use
 * dialog and bottom-nav requests to a BaseSnapbucketDelegate, and acts as that delegate's client.
 * The delegate is built in an instance initializer, so it exists before any lifecycle method runs.
 * Menu and dialog calls try the delegate first and fall back to the framework only when it does
 * not handle them. When state is saved, super writes the bundle before the delegate adds to it.
 * The client hooks return fixed defaults (false, null, no-op) for subclasses to override.
 */
package com.bellazo.android.snapbucket.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bellazo.android.commons.activity.BaseActivity;
import com.bellazo.android.commons.activity.BaseDelegate;
import com.bellazo.android.commons.location.GeoData;
import com.bellazo.android.snapbucket.DeviceOrientation;
import com.bellazo.android.snapbucket.SnapbucketState;
import com.bellazo.android.snapbucket.task.ImageProcAsyncTask;

import java.util.Map;

public abstract class BaseSnapbucketActivity extends BaseActivity
		implements SharedConstants, BaseSnapbucketDelegate.BaseSnapbucketDelegateClient
{
	protected BaseSnapbucketDelegate delegate;

	{
		// Runs during construction, before any subclass field initializer, so overrides of
		// getLogger() must not depend on instance fields; the subclasses here return static
		// loggers.
		delegate = new BaseSnapbucketDelegate(this, this, getLogger());
	}

    @Override
    public BaseDelegate getDelegate() {
        return delegate;
    }

	/**
	 * Client defaults: no snaps manager, rewards may be shown, no source tracking event, and
	 * orientation changes are ignored; subclasses override these as needed.
	 */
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

	@Override
	public void onDeviceOrientationChange(int oldOrientation,
			int newOrientation) {
		// NOOP
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		delegate.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        // The delegate gets the first chance; a null result means the id is not one of its
        // dialogs, so the framework's version is used.
        Dialog dialog = delegate.onCreateDialog(id);
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True from the delegate means the item was handled, and super is skipped.
		boolean superCall = delegate.onOptionsItemSelected(item);
		if (!superCall) {
			superCall = super.onOptionsItemSelected(item);
		}
		return superCall;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// super runs only for its side effects; the delegate's answer alone decides whether the
		// menu is shown.
		super.onPrepareOptionsMenu(menu);
		return delegate.onPrepareOptionsMenu(menu);
	}

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return delegate.onRetainNonConfigurationInstance();
    }

    @Override
    public Object getLastNonConfigurationInstanceState(String key) {
        return delegate.getLastNonConfigurationInstanceState(key);
    }

    public Map<String, Object> getLastNonConfigurationInstanceStateMap() {
        return delegate.getLastNonConfigurationInstanceStateMap();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // super saves view state first, then the delegate adds its own entries to the same bundle.
        super.onSaveInstanceState(outState);
        delegate.onSaveInstanceState(outState);
    }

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
		delegate.onClick(v);
	}

	public void onPictureSelected(Uri pictureUri, GeoData geoData) {
		delegate.onPictureSelected(pictureUri, geoData);
	}

	public void showImageProcErrorDialog(ImageProcAsyncTask.ProcessingError error) {
		delegate.showImageProcErrorDialog(error);
	}

    public void setUpFirstUseDialog(boolean enableTrigger) {
        delegate.setUpFirstUseDialog(enableTrigger);
    }

    public void setUpFirstUseDialog(int titleResId, int messageResId, int buttonTextResId) {
        delegate.setUpFirstUseDialog(titleResId, messageResId, buttonTextResId);
    }

    public void setUpFirstUseDialog(int titleResId, int messageResId, int buttonResId, boolean enableTrigger) {
        delegate.setUpFirstUseDialog(titleResId, messageResId, buttonResId, enableTrigger);
    }

    public void markFirstUseDialogDisplayed() {
        delegate.markFirstUseDialogDisplayed();
    }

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

	public TextView getCommunityButton() {
		return delegate.getCommunityButton();
	}

	public Button getMySnapsButton() {
		// The My Snaps button is the delegate's profile button.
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

    public RotateAnimation buildAnimation(int from, int to) {
        return delegate.buildAnimation(from, to);
    }

    @Override
    public void showPresenterDialog(int id, Bundle arguments) {
        // Only the id is used: showDialog reaches onCreateDialog above, so the delegate builds the
        // dialog first, and the arguments bundle is not passed on.
        this.showDialog(id);
    }
}
