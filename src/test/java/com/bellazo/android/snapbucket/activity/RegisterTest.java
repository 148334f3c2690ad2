package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.activity.register.RegisterActivity;
import com.bellazo.android.snapbucket.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubdevice.AppHost;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Test
	public void fieldChecksThenTakenNameThenRegistersAndLogsIn() throws Exception {
		LoginActivity login = DirectLoginTest.openLogin((FragmentActivity) AppHost.launch().get());
		DirectLoginTest.inGate(login).findViewById(R.id.login_register_button).performClick();
		ShadowActivity.IntentForResult next = Shadows.shadowOf(login).getNextStartedActivityForResult();
		assertEquals(RegisterActivity.class.getName(), next.intent.getComponent().getClassName());
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next.intent).setup().get();

		text(register, R.id.register_username_edit, "snapper");
		text(register, R.id.register_password1_edit, "newbie-pass");
		text(register, R.id.register_password2_edit, "newbie-pass");
		text(register, R.id.register_email_edit, "newbie-at-example.com");
		// Each check shows its error at once, before any call.
		accept(register, "Sign-up failed: Email does not appear valid");
		text(register, R.id.register_email_edit, "newbie@example.com");
		accept(register, "Sign-up failed: Birthday is blank");

		register.findViewById(R.id.register_birthdate_edit).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(1990, 4, 12);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("05/12/1990", ((TextView) register.findViewById(R.id.register_birthdate_edit)).getText().toString());
		accept(register, "Sign-up failed: Country is blank");

		register.findViewById(R.id.register_country_edit).performClick();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(
				Arrays.asList(register.getResources().getStringArray(R.array.country_entries)).indexOf("Canada"));
		accept(register, "Sign-up failed: Gender is blank");
		register.findViewById(R.id.register_gender_edit).performClick();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("FEMALE", ((TextView) register.findViewById(R.id.register_gender_edit)).getText().toString());

		// A taken name: the server's error.
		confirm(register);
		AppHost.waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Sign-up failed"));
		assertEquals("Sign-up failed: Username already taken", message(ShadowAlertDialog.getLatestAlertDialog()));
		close(register);

		text(register, R.id.register_username_edit, "newbie");
		confirm(register);
		AppHost.waitFor(() -> register.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(register).getResultCode());
		assertEquals("newbie", Host.getInstance().getUsername());

		// The result reaches the gate, which counts it as a login: the login screen closes.
		Shadows.shadowOf(login).receiveResult(next.intent, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
	}

	private static void text(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Taps accept; the error shows at once, without waiting for anything. */
	private static void accept(Activity register, String error) {
		register.findViewById(R.id.register_accept_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(error, message(dialog));
		close(register);
	}

	/**
	 * Taps the error dialog's OK. Android prepares a managed dialog on every show, Robolectric only
	 * when it makes one: dropping it lets the next error be prepared with its own message.
	 */
	private static void close(Activity register) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		register.removeDialog(Shadows.shadowOf(register).getLastShownDialogId());
	}

	/** Accept, then "Sign up" in the confirm dialog. */
	private static void confirm(Activity register) {
		register.findViewById(R.id.register_accept_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(register.getString(R.string.register_confirm_dialog_message), message(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static String message(AlertDialog dialog) {
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString();
	}
}
