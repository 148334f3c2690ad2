/*
 * Singleton that manages the terms-of-use offer for the logged-in user. checkForOffer fetches the
 * user's offer through the API service and stores it on the user. The terms dialog either
 * acknowledges the current offer or sends the user to the home screen. The two task fields act as
 * in-flight guards, so a fetch or a mark-viewed request is not started while the previous one is
 * pending. Each task clears its field when it completes or is cancelled.
 */
package com.bellazo.android.commons.legal;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.R;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.dialog.AlertDialog;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.UserOfferSetViewedStrategy;
import com.bellazo.api.service.UserOfferStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum LegalManager {
	INSTANCE;

	private static final Logger logger = LoggerFactory.getLogger(LegalManager.class);

	private GetOfferTask getOfferTask;
	private MarkOfferViewed markOfferViewedTask;


	/**
	 * True only when the Host monitors terms of use, a user is logged in, and that user has not
	 * acked the terms. Short-circuiting means getUser is reached only after the login check
	 * passes.
	 */
	public boolean shouldAckTermsOfUse() {
		return Host.getInstance().getMonitorTermsOfUse() && Host.isLoggedIn()  && !Host.getInstance().getUser().isTermsOfServiceAcked();
	}

	public Dialog showTermsOfUseDialog(Activity activity) {
		final TextView messageTextView = new TextView(activity);
		messageTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		messageTextView.setText(R.string.tos_dialog_message);
		// LinkMovementMethod makes the links in the message string clickable.
		messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.tos_dialog_title);
		builder.setView(messageTextView);
		builder.setPositiveButton(R.string.tos_dialog_b_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LegalManager.INSTANCE.ackTermsOfUseChanges(true);
				dialog.dismiss();
			} //onClick
		});
		// Cancelling, for example with back, counts as refusal, so ackTermsOfUseChanges(false)
		// sends the user to the home screen.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				LegalManager.INSTANCE.ackTermsOfUseChanges(false);
			}
		});

		// The dialog is returned without being shown; the caller must show it.
		return builder.create();
	}

	public void checkForOffer() {
		// Does nothing while logged out or while a fetch is pending, so repeated calls start at
		// most one request.
		if (Host.isLoggedIn() && getOfferTask == null) {
			logger.debug("Loading offer information for current user.");

			getOfferTask = new GetOfferTask(Host.getInstance().getUser()) {

				@Override
				protected void onPostExecute() {
					LegalManager.this.onOfferRetrieved(getOffer());
				}

				@Override
				protected void onCancelled() {
					LegalManager.this.onOfferRetrievalCancelled();
				}
			};
			// The callbacks above clear getOfferTask, which lets checkForOffer start a new fetch.
			getOfferTask.run();
		} //if
	}

	public void ackTermsOfUseChanges(boolean accepted) {
		if (accepted) {
			ackCurrentOffer();
		} else {
			logger.debug("User did not acknowledge the change to terms of use. Closing app.");

			// FLAG_ACTIVITY_NEW_TASK is required because the application context, not an activity,
			// starts the home intent.
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Host.getInstance().getAppContext().startActivity(startMain);
		} //else
	}

	/**
	 * GetOfferTask leaves offer null when its API call fails, so null can arrive here. The login
	 * check guards against a logout during the fetch.
	 */
	public void onOfferRetrieved(String offer) {
		getOfferTask = null;
		if (Host.isLoggedIn()) {
			Host.getInstance().getUser().setOffer(offer);
		}
	}

	protected void onOfferRetrievalCancelled() {
		getOfferTask = null;
	}

	private void ackCurrentOffer() {
		final User user = Host.getInstance().getUser();

		if (user == null) {
			logger.debug("Can't ack offer, user is null.");
		} else if (markOfferViewedTask == null) {
			logger.debug("Sending offer viewed command for: " + user.getOffer());

			markOfferViewedTask = new MarkOfferViewed(user, user.getOffer()) {

				@Override
				protected void onPostExecute() {
					markOfferViewedTask = null;
				}

				@Override
				protected void onCancelled() {
					markOfferViewedTask = null;
				}
			};
			markOfferViewedTask.run();

			// The task captured the offer in its constructor, so clearing it on the user here does
			// not change what is sent.
			user.setOffer(null);
		} //if
	}

	/**
	 * Carries the user and offer fixed at creation. An APIException is logged and not rethrown
	 * from doInBackground.
	 */
	private class MarkOfferViewed extends SimpleAsyncTask {
		private User user;
		private String offer;

		public MarkOfferViewed(User user, String offer) {
			this.user = user;
			this.offer = offer;
		}

		@Override
		protected void doInBackground() {
			final UserOfferSetViewedStrategy userOfferViewedStrategy = new UserOfferSetViewedStrategy(user, offer);
			final ApiService service = Host.getInstance().getApiService();
			try {
				service.execute(userOfferViewedStrategy);
			} catch (APIException e) {
				logger.error("Failed to mark offer as viewed for user: " + offer, e);
			}
		}
	} //MarkOfferViewed

	/**
	 * offer is set only when the strategy executes without an APIException; otherwise it stays
	 * null.
	 */
	private class GetOfferTask extends SimpleAsyncTask {
		private User user;
		private String offer;

		public GetOfferTask(User user) {
			this.user = user;
		}

		public String getOffer() {
			return offer;
		}

		@Override
		protected void doInBackground() {
			final UserOfferStrategy userOfferStrategy = new UserOfferStrategy(user);
			final ApiService service = Host.getInstance().getApiService();
			try {
				service.execute(userOfferStrategy);
				// The offer is read from the strategy's user info only after execute returns
				// normally.
				offer = userOfferStrategy.getUserInfo().getOffer();
			} catch (APIException e) {
				logger.error("Failed to get offer for user.", e);
			}
		}
	} //GetOfferTask
}
