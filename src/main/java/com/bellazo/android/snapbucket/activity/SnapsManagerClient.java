package com.bellazo.android.snapbucket.activity;

import android.content.Context;

import com.bellazo.android.snapbucket.db.SnapsBO;
import com.bellazo.android.snapbucket.service.SnapStatusListener;
import com.bellazo.android.snapbucket.service.SnapsManager;

/**
 * Represents a client of the {@link SnapsManager}. It is an object whose methods map conveniently
 * to the SnapsManager methods replacing the two required method calls by just one and making sure
 * the two required method calls are balanced.
 */
public class SnapsManagerClient {
    /**
     * True from construction until close; it keeps checkIn from being called twice.
     */
    private boolean checkedOut;

    /**
     * Create a new instance and register as a checked out of the snaps manager service.
     *
     * @param context
     *            Cannot be <code>null</code>.
     */
    public SnapsManagerClient(Context context) {
        // Checkout happens in the constructor, so every instance must be closed once to balance
        // it.
        SnapsManager.getInstance().checkOut(context);
        this.checkedOut = true;
    }

    /**
     * @see {@link SnapsManager#addSnapStatusListener(SnapStatusListener)
     *
     * @param listener
     *            Cannot be <code>null</code>.
     */
    public void addSnapStatusListener(SnapStatusListener listener) {
        SnapsManager.getInstance().addSnapStatusListener(listener);
    }

    /**
     * @see {@link SnapsManager#removeSnapStatusListener(SnapStatusListener)
     *
     * @param listener
     *            Cannot be <code>null</code>.
     */
    public void removeSnapStatusListener(SnapStatusListener listener) {
        SnapsManager.getInstance().removeSnapStatusListener(listener);
    }

    /**
     * Check in client.
     */
    public void close() {
        // Every close after the first does nothing.
        if (this.checkedOut) {
            SnapsManager.getInstance().checkIn();
            this.checkedOut = false;
        }
    }

    /**
     * Goes straight to the manager and does not look at checkedOut.
     */
    public SnapsBO getSnapsBO() {
        return SnapsManager.getInstance().getSnapsBO();
    }
}
