package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.widget.DirectLogin;
import com.bellazo.android.commons.widget.Login;
import com.bellazo.android.commons.widget.LoginWidgetListener;
import com.bellazo.android.commons.widget.OAuthLogin;
import com.bellazo.android.snapbucket.R;
import com.bellazo.api.service.model.User;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import stubdevice.AppHost;

/**
 * No screen places the Login or DirectLogin widget; here DirectLogin takes the place of the web
 * login in LoginActivity's gate, with the gate's own listener, so its outcomes show as the gate
 * shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectLoginTest {

	@Test
	public void wrongPasswordShowsTheLoginErrorThenTheRightOneLogsIn() throws Exception {
		LoginActivity login = openLogin((FragmentActivity) AppHost.launch().get());
		DirectLogin direct = inGate(login);

		type(direct, "snapper", "wrong-pass");
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// A wrong password is a plain APIException (server code 10): the code shows its class and text.
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.login_msg_logon_failed_exception, "APIException",
				"Invalid username or password"), Shadows.shadowOf(error).getMessage().toString());
		assertFalse(Host.isLoggedIn());
		// The web login under it is not finished, so the screen stays for another try.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(login.isFinishing());

		// The older Login widget reports the same failure to its own listener.
		final String[] failure = new String[1];
		Login plain = new Login(login);
		plain.setLoginListener(new Login.LoginListener() {
			public void passwordResetRequested() {
			}

			public void loginStarted() {
			}

			public void loginFinished() {
			}

			public void loginSucceeded(User user) {
				failure[0] = "logged in";
			}

			public void loginFailed(int result, String message) {
				failure[0] = result + " " + message;
			}

			public void registerRequested() {
			}
		});
		type(plain, "snapper", "wrong-pass");
		AppHost.waitFor(() -> failure[0] != null);
		assertEquals(Login.LOGIN_FAILED + " " + login.getString(R.string.login_msg_logon_failed_exception,
				"APIException", "Invalid username or password"), failure[0]);
		assertFalse(Host.isLoggedIn());

		// The right password: the gate records the user and the login screen closes.
		type(direct, "snapper", "snapper-pass");
		AppHost.waitFor(() -> Host.isLoggedIn());
		assertEquals("snapper", Host.getInstance().getUsername());
		assertTrue(Host.getInstance().getUser().getOauthToken().length() > 0);
		assertTrue(login.isFinishing());
	}

	/** The capture screen's first-use welcome dialog (DIALOG_WELCOME = 2) leads to LoginActivity. */
	static LoginActivity openLogin(FragmentActivity capture) {
		DialogFragment welcome = (DialogFragment) capture.getSupportFragmentManager().findFragmentByTag("2");
		welcome.getDialog().findViewById(R.id.btn_log_in).performClick();
		Intent next = Shadows.shadowOf(capture).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
	}

	/** Puts a DirectLogin over the gate's web login, listening with the gate's listener. */
	static DirectLogin inGate(SecureActivity activity) throws Exception {
		OAuthLogin web = (OAuthLogin) activity.findViewById(R.id.wv_login).getParent();
		Field listener = OAuthLogin.class.getDeclaredField("loginListener");
		listener.setAccessible(true);
		DirectLogin direct = new DirectLogin(activity);
		direct.setLoginWidgetListener((LoginWidgetListener) listener.get(web));
		((ViewGroup) web.getParent()).addView(direct);
		return direct;
	}

	static void type(View widget, String username, String password) {
		((TextView) widget.findViewById(R.id.login_username_edit)).setText(username);
		((TextView) widget.findViewById(R.id.login_password_edit)).setText(password);
		widget.findViewById(R.id.login_login_button).performClick();
	}
}
