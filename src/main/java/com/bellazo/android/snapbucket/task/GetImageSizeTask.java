/*
 * Reads an image's dimensions in the background, from either a Uri or a string that is parsed into
 * one, and exposes them as a Rect once the task has run.
 */
package com.bellazo.android.snapbucket.task;

import android.graphics.Rect;
import android.net.Uri;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.utils.Image;
import com.bellazo.android.commons.utils.SimpleAsyncTask;

/**
 * An async task that find the size of the given image URI.
 */
public class GetImageSizeTask extends SimpleAsyncTask {

    private String uriString;
    private Uri uri;
    private Rect size;

    public GetImageSizeTask(String uriString) {
        this.uriString = uriString;
    }

    public GetImageSizeTask(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public Rect getSize() {
        return size;
    }

    @Override
    protected void doInBackground() {
        // Each constructor sets only one of uri and uriString; the parsed Uri is kept so that
        // getUri() returns it afterwards, also for subclasses.
        if (uri == null) {
            uri = Uri.parse(uriString);
        }
        size = Image.getSize(Host.getInstance().getAppContext(), uri);
    }
}
