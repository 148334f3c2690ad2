/*
 * Common base for the app's fragments that reaches the shared SnapbucketState and SnapsBO through
 * the hosting activity. Both getters cast getActivity() to BaseSnapbucketFragmentActivity, so they
 * only work while the fragment is attached to such an activity; otherwise they throw.
 */
package com.bellazo.android.snapbucket.fragment;

import com.bellazo.android.commons.fragment.BaseFragment;
import com.bellazo.android.commons.tracking.Trackable;
import com.bellazo.android.snapbucket.SnapbucketState;
import com.bellazo.android.snapbucket.activity.BaseSnapbucketFragmentActivity;
import com.bellazo.android.snapbucket.activity.SharedConstants;
import com.bellazo.android.snapbucket.db.SnapsBO;

public abstract class BaseSnapbucketFragment extends BaseFragment
                                          implements Trackable, SharedConstants {

    public SnapbucketState getSnapbucketState() {
        return ((BaseSnapbucketFragmentActivity) getActivity()).getSnapbucketState();
    }

    public SnapsBO getSnapsBO() {
        return ((BaseSnapbucketFragmentActivity) getActivity()).getSnapsMgrClient().getSnapsBO();
    }
}
