/*
 * Adds to the size lookup the rotation needed to show the image upright, read by ExifUtils with
 * the application context.
 */
package com.bellazo.android.snapbucket.task;

import android.net.Uri;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.utils.ExifUtils;

/**
 * An async task that find the size and orientation of the given image URI.
 */
public class GetImageSizeAndOrientationTask extends GetImageSizeTask {

    private int orientation;

    public GetImageSizeAndOrientationTask(String uriString) {
        super(uriString);
    }

    public GetImageSizeAndOrientationTask(Uri uri) {
        super(uri);
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    protected void doInBackground() {
        // The parent call must come first because it parses the string constructor's Uri;
        // otherwise getUri() would still return null here.
        super.doInBackground();
        orientation = ExifUtils.getUprightRotation(Host.getInstance().getAppContext(), getUri());
    }
}
