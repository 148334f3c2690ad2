package com.bellazo.android.commons.motd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.bellazo.android.snapbucket.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubdevice.AppHost;

/**
 * Tip of the day: the app fetches the server's first tip at start, the tip button lights up, and
 * pressing it shows the tip; once seen, the tip is no longer new and no new fetch is made before
 * the check interval.
 */
@RunWith(RobolectricTestRunner.class)
public class TipOfTheDayTest {

	@Test
	public void tipButtonShowsTheServersTip() throws Exception {
		FragmentActivity capture = (FragmentActivity) AppHost.launch().get();
		final MOTDManager motd = MOTDManager.getInstance();
		AppHost.waitFor(() -> motd.getStatus() == MOTDStatus.NewMessage);
		TextView tip = (TextView) capture.findViewById(R.id.b_tip);
		assertTrue(tip.isEnabled());

		tip.performClick();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ((DialogFragment) capture.getSupportFragmentManager().findFragmentByTag("1000004")).getDialog();
		String first = Files.readAllLines(Paths.get("stubs/host/stubserver/tips.txt")).stream()
				.filter(line -> !line.startsWith("#")).findFirst().get();
		assertEquals(first, ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());
		assertEquals(MOTDStatus.HasMessage, motd.getStatus());

		dialog.findViewById(com.bellazo.android.commons.R.id.btn_button2).performClick(); // close
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());

		// Seen stays seen: the next check within the interval fetches nothing and the tip is old.
		motd.checkMOTD();
		ShadowLooper.idleMainLooper();
		assertEquals(MOTDStatus.HasMessage, motd.getStatus());
		assertEquals(first, motd.getLatestMOTD(false));
		assertTrue(tip.isEnabled());
		assertNull(capture.getSupportFragmentManager().findFragmentByTag("1000004"));
	}
}
