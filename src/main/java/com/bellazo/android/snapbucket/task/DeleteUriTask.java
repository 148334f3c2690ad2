package com.bellazo.android.snapbucket.task;

import android.net.Uri;

import com.bellazo.android.commons.utils.SimpleAsyncTask;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * An async task that deletes the file associated with a given URI.
 * This only handles file based URIs.
 */
public class DeleteUriTask extends SimpleAsyncTask {

    /**
     * The URI to delete.
     */
    private Uri uri;

    /**
     * If unable to delete, store error message here.
     */
    private String errorMessage;

    /**
     * Set only for a malformed URI; a plain failed delete leaves it null.
     */
    private Exception exception;

    private boolean success;

    /**
     * Deletes the file associated with a given URI.
     *
     * @param uri The URI to delete.
     */
    public DeleteUriTask(Uri uri) {
        this.uri = uri;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Exception getException() {
        return exception;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected void doInBackground() {

        // File(URI) accepts only absolute "file:" URIs; other schemes make it throw
        // IllegalArgumentException, which propagates out of this method.
        try {
            // TODO: don't assume that this is a file URI
            File file = new File(new URI(uri.toString()));
            // A file that does not exist also gives false and is reported through errorMessage.
            if (file.delete()) {
                success = true;
            } else {
                errorMessage = "Unable to delete " + uri;
            }
        } catch (URISyntaxException e) {
            errorMessage = "Unable to delete " + uri + ": " + e.getMessage();
            exception = e;
        }
    }
}
