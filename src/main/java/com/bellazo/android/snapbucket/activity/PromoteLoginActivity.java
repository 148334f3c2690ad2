/*
 * Shows a sharing preview image behind a dialog that invites a logged-out user to log in. onCreate
 * builds the preview factory, whose listener passes the bitmap to onPreviewReady. onStart either
 * forwards a logged-in user to the share screen or requests the preview, and onResume shows the
 * dialog. The dialog's callbacks send the user on to sharing, or to their profile on cancel.
 */
package com.bellazo.android.snapbucket.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.core.preview.PreviewFactory;
import com.bellazo.android.snapbucket.dialog.PromoteLoginDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PromoteLoginActivity extends BaseSnapbucketFragmentActivity implements PromoteLoginDialog.PromoteLoginListener {

	/**
	 * Identifier passed to showDialogFragment and matched in onCreateDialogFragment; other ids
	 * fall through to the base class.
	 */
	private static final int DIALOG_PROMOTE_LOGIN = 4921;
	
	private static final String SOURCE = "promote_login";
	private static final Logger logger = LoggerFactory.getLogger(PromoteLoginActivity.class);
	
	private PreviewFactory previewFactory;
	private ImageView previewImageView;
	
	public static void startActivity(Activity context) {
		Intent i = new Intent(context, PromoteLoginActivity.class);
		context.startActivity(i);	
	}
	
	@Override
	public String getSource() {
		return SOURCE;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share);
		previewImageView = (ImageView) findViewById(R.id.iv_preview);
		previewFactory = new PreviewFactory(this, getSnapbucketState(), PreviewFactory.Mode.SHARING);
		previewFactory.setOnPreviewReadyListener(new PreviewFactory.OnPreviewReadyListener() {
			@Override
			public void onPreviewReady(Bitmap preview) {
				PromoteLoginActivity.this.onPreviewReady(preview);
			}
		});
	}	
	
	/**
	 * The login check runs on every start, so a user who logged in elsewhere skips the prompt and
	 * this screen closes.
	 */
	@Override
	protected void onStart() { // preview
		super.onStart();
		if (Host.isLoggedIn()) {
			ShareActivity.startActivity(this);
			finish();
		} else {
			previewFactory.getCurrentPreview();
		}
	}	
	
	@Override
	protected void onResume() { // dialog
		super.onResume();
		showDialogFragment(DIALOG_PROMOTE_LOGIN);
	}

	@Override
	protected DialogFragment onCreateDialogFragment(int id, Bundle data) {
		DialogFragment result;
		switch (id) {
		case DIALOG_PROMOTE_LOGIN:
			result = PromoteLoginDialog.asFragment(this);
			break;
		default:
			result = super.onCreateDialogFragment(id, data);
			break;
		}

		return result;
	}
	
	@Override
	protected Logger getLogger() {
		return logger;
	}
	
	/**
	 * A null preview leaves the image view unchanged.
	 */
	private void onPreviewReady(Bitmap preview) {
		if (preview != null) {
			previewImageView.setImageBitmap(preview);
		}
	}
	
	@Override
	public void onLoginRequest() {
		ShareActivity.startActivity(this);
		finish();
	}

	/**
	 * Declining login opens the profile with this screen's source and then closes.
	 */
	@Override
	public void onCancel() {
		MyProfileActivity.startActivity(this, SOURCE);
		finish();
	}	

}
