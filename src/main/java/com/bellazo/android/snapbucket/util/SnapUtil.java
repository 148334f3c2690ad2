/*
 * Maps a Snap's jobStatus to a status string resource and to foreground and background colour
 * resource ids for display.
 */
package com.bellazo.android.snapbucket.util;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.db.Snap;

public class SnapUtil {
	
	/**
	 * Holds resource ids, not resolved strings or colours.
	 */
	public static class StatusDisplayValue {
		public int textId;
		public int foregroundColorId;
		public int backgroundColorId;
	}

	public static StatusDisplayValue getStatusDisplayValues(Snap snap) {
		StatusDisplayValue value = new StatusDisplayValue();
		// Default colours that FINISHED and SAVED keep; every other status replaces both.
		value.foregroundColorId = R.color.my_snaps_status_fg_default;
		value.backgroundColorId = R.color.my_snaps_status_bg_default;	
		
		// An unlisted status throws IllegalArgumentException; a null jobStatus fails in the switch
		// itself with a NullPointerException.
		switch (snap.jobStatus) {
			case FAILED:
				// A null uploaded value means the upload step failed; otherwise the upload was
				// recorded and the share step failed. Both cases use the failed background.
				value.textId = snap.uploaded == null ? R.string.snap_util_status_text_failed_upload : R.string.snap_util_status_text_failed_share;
				value.foregroundColorId = R.color.my_snaps_status_working_fg;
				value.backgroundColorId = R.color.my_snaps_status_failed_bg;
				break;
			case FINISHED:
				value.textId = R.string.snap_util_status_text_finished;
				break;
			case PENDING:
				value.textId = R.string.snap_util_status_text_pending;
				value.foregroundColorId = R.color.my_snaps_status_working_fg;
				value.backgroundColorId = R.color.my_snaps_status_working_bg;
				break;
			case UPLOADING:
				value.textId = R.string.snap_util_status_text_uploading;
				value.foregroundColorId = R.color.my_snaps_status_working_fg;
				value.backgroundColorId = R.color.my_snaps_status_working_bg;
				break;
			// TAGGING and SHARING show the same text and working colours.
			case TAGGING:
				value.textId = R.string.snap_util_status_text_sharing;
				value.foregroundColorId = R.color.my_snaps_status_working_fg;
				value.backgroundColorId = R.color.my_snaps_status_working_bg;
				break;
			case SHARING:
				value.textId = R.string.snap_util_status_text_sharing;
				value.foregroundColorId = R.color.my_snaps_status_working_fg;
				value.backgroundColorId = R.color.my_snaps_status_working_bg;
				break;
			case SAVED:
				value.textId = R.string.snap_util_status_text_saved;
				break;
			default:
				throw new IllegalArgumentException("Unsupported status: " + snap.jobStatus);
		}
		
		return value;
	}
}
