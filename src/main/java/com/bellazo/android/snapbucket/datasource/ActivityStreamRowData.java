/*
 * Holds the views of one activity-stream row; ActivityStreamAdapter.newView fills it once and
 * stores it as the view's tag. DetailSnap holds the snap-event sub-layout and DetailUser the
 * follow-event one. renderData shows one of the two roots and hides the other.
 */
package com.bellazo.android.snapbucket.datasource;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellazo.api.service.model.Activity;

public class ActivityStreamRowData extends BaseRowData<Activity> {
    public static class DetailSnap {
        public RelativeLayout root;
        public TextView tvTitle;
        public TextView tvMediaTitle;
        public TextView tvMediaLikes;
        public TextView tvMediaComments;
        public TextView tvMediaTime;
        public ImageView ivSnap;
    }
    public static class DetailUser {
        public LinearLayout root;
        public ImageView ivProfilePic;
        public TextView tvEvent;
        public TextView tvMediaTime;
    }
    public ViewGroup vgParent;
    public ProgressBar pbLoading;
    public TextView tvLoadFailed;
    public DetailSnap detailSnap;
    public DetailUser detailUser;
}
