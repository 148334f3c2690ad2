package com.bellazo.android.snapbucket.task;

import com.bellazo.android.commons.utils.SimpleAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * An async task that deletes all files in a given directory
 * matching a given wildcard pattern (e.g. *.jpg).
 */
public class DeleteFilesTask extends SimpleAsyncTask {

    /**
     * Directory to scan.
     */
    private File directory;

    /**
     * Pattern to match for deletion.
     * Note: this uses the Apache Commons FileUtils and WildcardFileFilter.
     */
    private String pattern;

    /**
     * Number of files deleted.
     */
    private int deleteCount;

    /**
     * If unable to delete, store error message here.
     */
    private String errorMessage;

    /**
     * Set only when the scan itself throws; per-file failures leave it null and appear only in
     * errorMessage.
     */
    private Exception exception;

    /**
     * True only when every matched file was deleted, including when nothing matched.
     */
    private boolean success;

    /**
     * Deletes all files in a directory that match a given pattern.
     *
     * @param directory The directory to scan.
     * @param pattern   The pattern of files to delete.  See {@link org.apache.commons.io.filefilter.WildcardFileFilter}.
     */
    public DeleteFilesTask(File directory, String pattern) {
        this.directory = directory;
        this.pattern = pattern;
    }

    public int getDeleteCount() {
        return deleteCount;
    }

    public File getDirectory() {
        return directory;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Exception getException() {
        return exception;
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected void doInBackground() {
        // Created only on the first failure; still null after the loop means every file was
        // deleted.
        List<String> failed = null;
        try {
            // A null directory filter keeps the search to files directly inside directory;
            // subdirectories are not descended into.
            Iterator<File> iter = FileUtils.iterateFiles(
                    directory, new WildcardFileFilter(pattern), null);

            while (iter.hasNext()) {
                File file = iter.next();
                // deleteQuietly reports failure as false instead of throwing, so one stuck file
                // does not stop the rest.
                if (FileUtils.deleteQuietly(file)) {
                    deleteCount++;
                } else {
                    if (failed == null) {
                        failed = new ArrayList<String>();
                    }
                    failed.add(file.getName());
                }
            }

            if (failed == null) {
                success = true;
            } else {
                errorMessage = composeErrorMessage(failed);
            }

        } catch (Exception e) {
            // deleteCount keeps the files already removed before the throw.
            errorMessage = "Delete failed: " + e.getMessage();
            exception = e;
        }
    }

    private String composeErrorMessage(List<String> failed) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Failed to delete the following files from " + directory.getPath() + ": ");
        for (String file : failed) {
            buffer.append(file);
            buffer.append(", ");
        }
        // Example: failures a.jpg and b.jpg give "...: a.jpg, b.jpg". Only called with at least
        // one name, so a trailing ", " is always there to strip.
        return buffer.substring(0, buffer.length() - 2);  // strip the last ", "
    }
}
