/*
 * Lists upload outcomes, each tied to an Android string resource whose text getUserFriendlyMsg
 * resolves through a Context for display.
 */
package com.bellazo.android.commons.upload;

import android.content.Context;

import com.bellazo.android.commons.R;

/**
 * <p>Enum used to define all possible results of an upload request.</p>
 * 
 */
public enum UploadResult {
	
	SUCCESS( R.string.upload_result_friendly_msg_success ),
	AUTH_FAILURE( R.string.upload_result_friendly_msg_auth_failure ),
	COMM_FAILURE( R.string.upload_result_friendly_msg_comm_failure ),
	GENERAL_FAILURE( R.string.upload_result_friendly_msg_general_failure ),
	CONFIRM_FAILURE( R.string.upload_result_friendly_msg_confirm_failure ),
	ABORTED( R.string.upload_result_friendly_msg_aborted );
	
	private int msgResourceId;
	
	UploadResult( final int msgResourceId ) {
		this.msgResourceId = msgResourceId;
	}
	
	public int getMsgResourceId() {
		return msgResourceId;
	}
	
	public static String getUserFriendlyMsg( final Context context, final UploadResult result ) {
		// Returns the placeholder "?" instead of throwing when either argument is null.
		if( context == null || result == null ) {
			return "?";
		}
		
		return context.getString( result.getMsgResourceId() );
	}
	
}
