/*
 * A no-op SnapStatusListener: both the status and the upload-progress callbacks ignore every call,
 * for places that need a listener but no reaction.
 */
package com.bellazo.android.snapbucket.service;

import com.bellazo.android.snapbucket.db.Snap;

public class DefaultSnapStatusListener implements SnapStatusListener
{
	public DefaultSnapStatusListener()
	{
	}
	
	@Override
	public void onStatusUpdate(Snap snap)
	{
	}
	
	@Override
	public void onUploadUpdate(Snap snap, int progress)
	{
	}
}
