package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.legal.LegalManager;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.core.LoginManager;
import com.bellazo.api.service.UserOfferStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubdevice.AppHost;

@RunWith(RobolectricTestRunner.class)
public class TermsOfferTest {

	@Test
	public void offerFoundAtStartIsAskedForAndMarkedViewed() throws Exception {
		FragmentActivity capture = (FragmentActivity) AppHost.launch().get();
		WebLoginTest.logIn(WebLoginTest.openLogin(capture), "snapper", "snapper-pass");

		// The next start: a new process reads the user back (its offer is not kept) and a new
		// state, so the capture screen runs its start-up work, the offer check among it.
		SnapbucketApp app = SnapbucketApp.getInstance();
		LoginManager restarted = new LoginManager(app);
		restarted.initialize();
		Host.getInstance().setLoginManager(restarted);
		assertNull(restarted.getUser().getOffer());
		app.getAppState().setAppStarted(false);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<CaptureActivity> started = Robolectric.buildActivity(CaptureActivity.class, launch).setup();
		AppHost.waitFor(() -> restarted.getUser().getOffer() != null);
		assertEquals("tos-2012", restarted.getUser().getOffer());

		// On the next resume the changed terms are asked for; accepting sends "viewed" back.
		started.pause().resume();
		AppHost.waitFor(() -> started.get().getSupportFragmentManager().findFragmentByTag("201") != null);
		DialogFragment terms = (DialogFragment) started.get().getSupportFragmentManager().findFragmentByTag("201");
		terms.getDialog().findViewById(R.id.btn_button1).performClick();
		assertFalse(LegalManager.INSTANCE.shouldAckTermsOfUse());
		// The server no longer holds an offer for the user.
		AppHost.waitFor(() -> serverOffer(restarted.getUser()) == null);
	}

	/** The offer the server holds for the user, asked with the app's own call. */
	private static String serverOffer(User user) {
		UserOfferStrategy offer = new UserOfferStrategy(user);
		try {
			Host.getInstance().getApiService().execute(offer);
		} catch (APIException e) {
			throw new AssertionError(e);
		}
		return offer.getUserInfo().getOffer();
	}
}
