package com.bellazo.android.snapbucket.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.bellazo.android.commons.dialog.FirstUseDialogManager;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.activity.CaptureActivity;
import com.bellazo.android.snapbucket.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubdevice.AppHost;

/**
 * First start, logged out: the capture screen shows the welcome dialog once; its log in button
 * opens the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	@Test
	public void welcomeShowsOnceAndLeadsToLogin() throws Exception {
		CaptureActivity capture = (CaptureActivity) AppHost.launch().get();
		DialogFragment welcome = (DialogFragment) capture.getSupportFragmentManager().findFragmentByTag("2");
		assertTrue(welcome.getDialog() instanceof WelcomeDialog);
		assertTrue(welcome.getDialog().isShowing());

		welcome.getDialog().findViewById(R.id.btn_log_in).performClick();
		ShadowLooper.idleMainLooper();
		Intent next = Shadows.shadowOf(capture).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(welcome.getDialog() != null && welcome.getDialog().isShowing());

		// The first use is recorded: the same check the capture screen makes shows nothing again.
		assertFalse(FirstUseDialogManager.check(capture, capture.getSource(), 2));
		capture.getSupportFragmentManager().executePendingTransactions();
		assertNull(capture.getSupportFragmentManager().findFragmentByTag("2"));
	}
}
