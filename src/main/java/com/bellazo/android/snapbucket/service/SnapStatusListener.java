/*
 * Callback for upload progress and status changes of a Snap.
 */
package com.bellazo.android.snapbucket.service;

import com.bellazo.android.snapbucket.db.Snap;

public interface SnapStatusListener {
	public void onUploadUpdate(Snap snap, int uploadPercentComplete);
	public void onStatusUpdate(Snap snap);
}
