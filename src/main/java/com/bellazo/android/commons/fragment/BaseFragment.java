/*
 * Abstract fragment base that logs each lifecycle callback through the subclass's logger and
 * forwards it to a LifecycleTracker, whose state getLifecycleState exposes. Every callback calls
 * super first, then logs, then updates the tracker. The dialog helpers pair up by tag:
 * showDialogFragment asks the onCreateDialogFragment hook for a fragment and shows it tagged with
 * the id as a decimal string. removeDialogFragment finds that same tag to dismiss it.
 */
package com.bellazo.android.commons.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.bellazo.android.commons.activity.lifecycle.LifecycleState;
import com.bellazo.android.commons.activity.lifecycle.LifecycleTracker;
import com.bellazo.android.commons.tracking.LifecycleTrackPolicy;

import org.slf4j.Logger;

public abstract class BaseFragment extends Fragment {

	protected LifecycleTracker lifecycleTracker = new LifecycleTracker();
	private LifecycleTrackPolicy lifecycleTrackPolicy = LifecycleTrackPolicy.DefaultPolicy;
	
	public LifecycleTrackPolicy getLifecycleTrackPolicy() {
		return lifecycleTrackPolicy;
	}

	protected void setLifecycleTrackPolicy(LifecycleTrackPolicy policy) {
		this.lifecycleTrackPolicy = policy;
	}

	/**
	 * Called in every lifecycle callback from onCreate on, so it must return a non-null logger by
	 * then.
	 */
	protected abstract Logger getLogger();
	
	/**
	 * findViewById searches under this view, so it must return the inflated root before that
	 * helper is used.
	 */
	protected abstract View getRoot();
	
	protected LifecycleState getLifecycleState()
	{
		return lifecycleTracker.getLifecycleState();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLogger().debug("onCreate");
		lifecycleTracker.onCreate();
	}
	
	@Override
	public void onStart() {
		super.onStart();		
		getLogger().debug("onStart");
		lifecycleTracker.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getLogger().debug("onResume");
		lifecycleTracker.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getLogger().debug("onPause");		
		lifecycleTracker.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		getLogger().debug("onStop");
		lifecycleTracker.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getLogger().debug("onDestroy");
		lifecycleTracker.onDestroy();
	}
	
	/**
	 * Shortcut to the intent of {@link #getActivity()}
	 */
	public Intent getIntent() {
		// getActivity() is null while the fragment is detached, so call this only while attached.
		return getActivity().getIntent();
	}
	
	/**
	 * Shortcut to findViewById on {@link #getRoot()}
	 */
	protected View findViewById(int id) {
		return getRoot().findViewById(id);
	}
	
	
    /**
     * Delegate method that subclasses should implement in order to create dialogs.
     *
     * @param id
     * @param args
     */
    protected DialogFragment onCreateDialogFragment(int id, Bundle args)
    {
        // Returning null, as this default does, makes showDialogFragment show nothing.
        return null;
    }

    protected void showDialogFragment(int id)
    {
    	showDialogFragment(id, new Bundle());
    }
    
    
    /**
     * Creates the dialog fragment for the given id and shows it, tagged with the id.
     *
     * @param id
     */
    protected void showDialogFragment(final int id, Bundle args)
    {
    	DialogFragment df = onCreateDialogFragment(id, args);
    	if (df != null) {
    		FragmentTransaction ft =  getFragmentManager().beginTransaction();
    		// The tag is the id as a string, e.g. 7 becomes "7", which is the tag
    		// removeDialogFragment looks up.
    		df.show(ft, Integer.toString(id));
    	}
    }
    
    protected void removeDialogFragment(final int id)
    {
    	DialogFragment df = (DialogFragment) getFragmentManager().findFragmentByTag(Integer.toString(id));
    	
    	// The isRemoving check skips a fragment that is already on its way out.
    	if(df != null && !df.isRemoving()) {
    		df.dismiss();
    	}
    }
	
}
