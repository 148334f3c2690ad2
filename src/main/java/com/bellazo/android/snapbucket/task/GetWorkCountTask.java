/*
 * Queries the snaps store in the background for the number of media items ready for upload,
 * opening a new SnapsManagerClient on each run and closing it when done. Callers should check
 * isSuccess before using getWorkCount, because a failed query leaves the count at zero.
 */
package com.bellazo.android.snapbucket.task;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.activity.SnapsManagerClient;
import com.bellazo.android.snapbucket.db.SnapsBO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An async task that get the total number of media items ready for upload.
 */
public class GetWorkCountTask extends SimpleAsyncTask {
    private static final Logger logger = LoggerFactory.getLogger(GetWorkCountTask.class);

    private int workCount;
    private boolean success;

    public int getWorkCount() {
        return workCount;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected void doInBackground() {
        SnapsManagerClient snapClient = new SnapsManagerClient(Host.getInstance().getAppContext());
        try {
            workCount = snapClient.getSnapsBO().getWorkCount();
            success = true;

        } catch (SnapsBO.SnapBOException e) {
            // SnapBOException is only logged, so success stays false.
            logger.error("Unable to retrieve work count", e);
        } finally {
            // Closing in finally releases the client whether the query returned or threw.
            snapClient.close();
        }
    }
}
