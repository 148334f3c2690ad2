/*
 * Runs an Android account sign-up screen: it collects user fields, checks them locally, asks for
 * confirmation, registers through the API service, and then logs the new user in and finishes with
 * RESULT_OK. Birthdate, country and gender are picked through managed dialogs keyed by integer
 * IDs. Those picks are stored as a Date and adapter positions, which populateStrategy turns into a
 * UserRegistrationStrategy. Progress and error dialogs get their text from fields set just before
 * showDialog; onPrepareDialog reads and clears them. registerTask is cleared before loginTask is
 * created, and each completion callback ignores a task that is no longer the one held in its
 * field.
 */
package com.bellazo.android.commons.activity.register;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.R;
import com.bellazo.android.commons.activity.BaseActivity;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.dialog.DialogPresenter;
import com.bellazo.android.commons.task.DirectLoginTask;
import com.bellazo.android.commons.tracking.FlurryTracking;
import com.bellazo.android.commons.utils.DialogUtils;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.UserRegistrationStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.RegistrationException;
import com.bellazo.api.service.model.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener {

	public static final int REGISTER_COMMAND = 1000;

	private static final Logger logger = LoggerFactory.getLogger(RegisterActivity.class);
	/**
	 * Pattern is month/day/year with zero padding, so March 5, 2000 is shown as "03/05/2000".
	 */
	private static final DateFormat birthdayFormat = new SimpleDateFormat("MM/dd/yyyy");

	/**
	 * IDs for showDialog: onCreateDialog builds each dialog the first time it is shown, and
	 * onPrepareDialog runs again on every show.
	 */
	private static final int DIALOG_BIRTHDAY = 4919;
	private static final int DIALOG_CONFIRM = 4920;
	private static final int DIALOG_PROGRESS = 4921;

	private static final int DIALOG_ERROR = 4928;
	private static final int DIALOG_LOGIN_ERROR = 4929;

	private static final int DIALOG_COUNTRY = 4930;
	private static final int DIALOG_GENDER = 4931;

	private EditText usernameEdit;
	private EditText password1Edit;
	private EditText password2Edit;
	private EditText emailEdit;

	private EditText birthdateEdit;
	private EditText countryEdit;
	private EditText genderEdit;

	private Button acceptButton;

	private ProgressDialog progressDialog;
	/**
	 * Text for the next progress dialog show; it is consumed and set to null in onPrepareDialog.
	 */
	private String progressDialogMessage;

	/**
	 * Shared by both DIALOG_ERROR and DIALOG_LOGIN_ERROR; only the most recently set message is
	 * shown.
	 */
	private String errorDialogMessage;

	private ArrayAdapter<CharSequence> countryAdapter;
	private ArrayAdapter<CharSequence> genderAdapter;

	/**
	 * -1 means nothing picked yet; getSelectedCountryCode and getGenderValue turn -1 into null.
	 */
	private int selectedCountryPosition = -1;
	private int selectedGenderPosition = -1;

	/**
	 * Stays null until the date picker reports a date, in which case populateStrategy passes a
	 * null birthday.
	 */
	private Date birthdate;
	private RegisterTask registerTask;
	private DirectLoginTask loginTask;

	public static Intent createIntent(Context ctx) {
		Intent intent = new Intent(ctx, RegisterActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);

		usernameEdit = (EditText) findViewById(R.id.register_username_edit);
		password1Edit = (EditText) findViewById(R.id.register_password1_edit);
		password2Edit = (EditText) findViewById(R.id.register_password2_edit);
		emailEdit = (EditText) findViewById(R.id.register_email_edit);

		birthdateEdit = (EditText) findViewById(R.id.register_birthdate_edit);
		// Click and touch both lead to onTouchOrClick, which opens the matching picker dialog
		// instead of relying on text entry.
		birthdateEdit.setOnClickListener(this);
		birthdateEdit.setOnTouchListener(this);
		countryEdit = (EditText) findViewById(R.id.register_country_edit);
		countryEdit.setOnClickListener(this);
		countryEdit.setOnTouchListener(this);
		genderEdit = (EditText) findViewById(R.id.register_gender_edit);
		genderEdit.setOnClickListener(this);
		genderEdit.setOnTouchListener(this);

		TextView termsText = (TextView) findViewById(R.id.register_terms_text);
		// Makes links inside the terms text respond to taps.
		termsText.setMovementMethod(LinkMovementMethod.getInstance());

		acceptButton = (Button) findViewById(R.id.register_accept_button);
		acceptButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				acceptButtonClick();
			}
		});

		// Display names only; the country code for a position is read from the parallel
		// country_entryvalues array at the same index.
		countryAdapter = ArrayAdapter.createFromResource(this, R.array.country_entries, 
				android.R.layout.simple_spinner_dropdown_item);
		genderAdapter = ArrayAdapter.createFromResource(this, R.array.genders, 
				android.R.layout.simple_spinner_dropdown_item);
	}

	private boolean birthdayEditClick() {
		showDialog(DIALOG_BIRTHDAY);
		return true;
	}

	private boolean countryEditClick() {
		showDialog(DIALOG_COUNTRY);
		return true;
	}

	private boolean genderEditClick() {
		showDialog(DIALOG_GENDER);
		return true;
	}

	/**
	 * monthOfYear from DatePicker is zero-based, as Calendar.set expects, so (2000, 2, 5) becomes
	 * March 5, 2000. Only the date fields are set, so the time of day is taken from the current
	 * time.
	 */
	private void setBirthday(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day);
		birthdate = calendar.getTime();
		birthdateEdit.setText(birthdayFormat.format(birthdate));
	}

	private void setCountry(int position, CharSequence country) {
		selectedCountryPosition = position;
		countryEdit.setText(country);
	}

	private void setGender(int position, CharSequence gender) {
		selectedGenderPosition = position;
		genderEdit.setText(gender);
	}

	/**
	 * The strategy built here serves only for preValidate. On confirmation, processRegistration
	 * builds a fresh one from the current field values.
	 */
	private void acceptButtonClick() {
		try {
			UserRegistrationStrategy registrationStrategy = new UserRegistrationStrategy();
			populateStrategy(registrationStrategy);
			registrationStrategy.preValidate();
			showDialog(DIALOG_CONFIRM);
		} catch (RegistrationException ex) {
			showErrorDialog(getString(R.string.register_msg_register_failed_registration_exception, ex.getMessage()));
		}
	}

	/**
	 * Runs when the progress dialog is cancelled. That dialog is already going away, so the
	 * reference is dropped and hideProgressDialog will do nothing. Clearing the task field also
	 * makes that task's completion callback return early.
	 */
	private void cancelRegister() {
		progressDialog = null;

		if (registerTask != null) {
			registerTask.cancel(true);
			registerTask = null;
		} else if (loginTask != null) {
			loginTask.cancel(true);
			loginTask = null;

			// This was a successful registration and login was in progress
			// There's no where to go from here
			finish();
		}
	}

	/**
	 * Position indexes country_entryvalues; for example, position 3 yields countryCodes[3].
	 */
	protected String getSelectedCountryCode() {
		String countryCode;
		if (selectedCountryPosition == -1) {
			countryCode = null;
		} else {
			String[] countryCodes = getResources().getStringArray(R.array.country_entryvalues);
			countryCode = countryCodes[selectedCountryPosition];
		}
		return countryCode;
	}

	/**
	 * The adapter item text must match a Gender constant name exactly, because Enum.valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	protected UserRegistrationStrategy.Gender getGenderValue() {
		UserRegistrationStrategy.Gender gender;
		if (selectedGenderPosition == -1) {
			gender = null;
		} else {
			gender = UserRegistrationStrategy.Gender.valueOf(genderAdapter.getItem(selectedGenderPosition).toString());
		}
		return gender;
	}

	/**
	 * Text fields are passed through as entered, including empty strings. Terms of service is set
	 * to ACCEPTED in every case.
	 */
	protected void populateStrategy(UserRegistrationStrategy registrationStrategy) {
		Calendar birthdayCal = null;
		if (birthdate != null) {
			birthdayCal = Calendar.getInstance();
			birthdayCal.setTime(birthdate);
		}

		registrationStrategy.setUsername(usernameEdit.getText().toString());
		registrationStrategy.setPassword(password1Edit.getText().toString());
		registrationStrategy.setPasswordConfirmation(password2Edit.getText().toString());
		registrationStrategy.setEmail(emailEdit.getText().toString());
		registrationStrategy.setBirthday(birthdayCal);
		registrationStrategy.setCountryCode(getSelectedCountryCode()); 
		registrationStrategy.setGender(getGenderValue());
		registrationStrategy.setTermsOfService(UserRegistrationStrategy.TOS.ACCEPTED);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_ERROR:
		case DIALOG_LOGIN_ERROR:
			AlertDialog ad = (AlertDialog) dialog;
			ad.setMessage(errorDialogMessage);
			errorDialogMessage = null;
			break;
		case DIALOG_PROGRESS:
			progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(progressDialogMessage);
			progressDialogMessage = null;
			break;			
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
		case DIALOG_BIRTHDAY:
		{
			// The picker starts at today's date when it is first built. Later shows reuse the same
			// dialog instance.
			Calendar today = Calendar.getInstance();
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					setBirthday(year, monthOfYear, dayOfMonth);
				}
			}, today.get(Calendar.YEAR), today.get(Calendar.MONTH), 
			today.get(Calendar.DATE)
			);
		}
		break;
		case DIALOG_CONFIRM:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.register_confirm_dialog_title);
			builder.setMessage(R.string.register_confirm_dialog_message);
			builder.setPositiveButton(R.string.register_confirm_dialog_positive_text, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					processRegistration();
				}
			});
			// A null listener means the negative button only dismisses the dialog, and nothing is
			// registered.
			builder.setNegativeButton(R.string.register_confirm_dialog_negative_text, null);
			dialog = builder.create();
		}
		break;			
		case DIALOG_PROGRESS:
		{
			ProgressDialog pd = new ProgressDialog(this);
			// Cancelable, so the back key fires the OnCancelListener and therefore cancelRegister.
			pd.setCancelable(true);
			pd.setIndeterminate(true);
			pd.setTitle(R.string.register_progress_dialog_title);
			pd.setMessage("");
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					cancelRegister();
				}
			});
			dialog = pd;
		}
		break;
		case DIALOG_ERROR:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.register_error_dialog_title);
			builder.setMessage("");
			builder.setPositiveButton(R.string.register_error_dialog_positive_text, null);
			builder.setIcon(R.drawable.dialog_warn_icon);
			dialog = builder.create();
		}
		break;
		case DIALOG_LOGIN_ERROR:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.register_login_error_dialog_title);
			builder.setMessage("");
			builder.setPositiveButton(R.string.register_login_error_dialog_positive_text, new DialogInterface.OnClickListener() {

				// The account already exists at this point, so leaving the screen is the only way
				// forward.
				public void onClick(DialogInterface dialog, int which) {
					// There's no where to go from here
					finish();
				}
			});
			dialog = builder.create();
		}
		break;
		case DIALOG_COUNTRY:
		{
			// With no prior pick, the default country name from resources is preselected.
			// ArrayAdapter.getPosition returns -1 when the name is missing, which leaves no row
			// checked.
			int position = selectedCountryPosition;
			if (position == -1) {
				String defaultCountry = getString(R.string.register_default_country);
				position = countryAdapter.getPosition(defaultCountry);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.register_country_text);
			builder.setSingleChoiceItems(countryAdapter, position, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					CharSequence country = countryAdapter.getItem(which);
					setCountry(which, country);
					// Removing the managed dialog forces onCreateDialog to rebuild it on the next
					// open, with the new selection as the checked row.
					DialogUtils.removeDialogSafe((DialogPresenter) RegisterActivity.this, DIALOG_COUNTRY);
				}
			});

			dialog = builder.create();
		}
		break;
		case DIALOG_GENDER:
		{
			// -1 opens the list with no row checked, because gender has no default.
			int position = selectedGenderPosition;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.register_gender_text);
			builder.setSingleChoiceItems(genderAdapter, position, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					CharSequence gender = genderAdapter.getItem(which);
					setGender(which, gender);
					DialogUtils.removeDialogSafe((DialogPresenter) RegisterActivity.this, DIALOG_GENDER);
				}
			});

			dialog = builder.create();
		}
		break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * The anonymous subclass passes itself to registerTaskComplete, so the completion can be
	 * matched against the registerTask field. The progress dialog is requested before the task
	 * starts.
	 */
	protected void processRegistration() {
		UserRegistrationStrategy registrationStrategy = new UserRegistrationStrategy();
		populateStrategy(registrationStrategy);

		registerTask = new RegisterTask(registrationStrategy) {

			@Override
			protected void onPostExecute() {
				registerTaskComplete(this);
			}
		};
		showProgressDialog(getString(R.string.register_progress_dialog_message_register));
		registerTask.run();
	}

	private void showProgressDialog(String message) {
		progressDialogMessage = message;
		showDialog(DIALOG_PROGRESS);
	}

	/**
	 * A task that was cancelled or replaced fails the identity check and is ignored. Failure text
	 * depends on the stored exception: none gives the plain message, a RegistrationException gives
	 * its message, and any other type gives its simple class name and message. For example, an
	 * APIException "timeout" fills in ("APIException", "timeout").
	 */
	private void registerTaskComplete(RegisterTask task) {
		if (registerTask == null || registerTask != task) {
			// Not the current task... do nothing
			return;
		}

		// Clear the registerTask reference
		registerTask = null;

		hideProgressDialog();

		if (!task.isCancelled()) {
			User newUser = task.getUser();

			if (newUser == null) {				
				FlurryTracking.event("registration_failure");
				Exception ex = task.getException();
				String errorMessage;
				if (ex == null) {
					errorMessage = getString(R.string.register_msg_register_failed);
				} else if (ex instanceof RegistrationException) {
					errorMessage = getString(R.string.register_msg_register_failed_registration_exception, ex.getMessage());
				} else {
					errorMessage = getString(R.string.register_msg_register_failed_generic_exception,
							ex.getClass().getSimpleName(), ex.getMessage());
				}
				showErrorDialog(errorMessage);
			} else {
				FlurryTracking.event("registration_success");
				Toast toast = Toast.makeText(this, getString(R.string.register_msg_register_success, newUser.getUsername()), Toast.LENGTH_SHORT);
				toast.show();

				// Log in immediately with the new credentials.
				loginTask = new DirectLoginTask(newUser.getUsername(), newUser.getPassword()) {
					@Override
					protected void onPostExecute() {
						loginTaskComplete(this);
					}
				};
				showProgressDialog(getString(R.string.register_progress_dialog_message_login, newUser.getUsername()));
				loginTask.run();
			}
		}
	}

	/**
	 * progressDialog is null if the dialog was cancelled or never prepared, and in either case
	 * this does nothing.
	 */
	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}		
	}

	/**
	 * Applies the same identity check as registerTaskComplete. On success, the user is handed to
	 * the login manager and the screen closes with RESULT_OK. On failure, the login error dialog's
	 * button also closes the screen.
	 */
	private void loginTaskComplete(DirectLoginTask task) {
		if (loginTask == null || loginTask != task) {
			return;
		}
		loginTask = null;
		hideProgressDialog();

		User user = task.getUser();
		if (user == null) {
			String username = task.getUsername();
			Exception ex = task.getException();
			String errorMessage;
			if (ex == null) {
				errorMessage = getString(R.string.register_msg_logon_failed, username);
			} else {
				errorMessage = getString(R.string.register_msg_logon_failed_exception, username, ex.getClass().getSimpleName(), ex.getMessage());
			}
			showLoginErrorDialog(errorMessage);
		} else {
			// Login!
			Host.getInstance().getLoginManager().login(user);
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Sets the shared message field before showDialog so that onPrepareDialog can apply it.
	 */
	private void showErrorDialog(String errorMessage) {
		errorDialogMessage = errorMessage;
		showDialog(DIALOG_ERROR);
	}

	private void showLoginErrorDialog(String errorMessage) {
		errorDialogMessage = errorMessage;
		showDialog(DIALOG_LOGIN_ERROR);		
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	public void onClick(View v) {
		onTouchOrClick(v);
	}

	public boolean onTouch(View v, MotionEvent event) {
		return onTouchOrClick(v);
	}

	/**
	 * Returns true only for the three picker fields, which consumes their touch events. Any other
	 * view returns false and is left to its normal handling.
	 */
	private boolean onTouchOrClick(View v) {
		int id = v.getId();

		boolean result = false;

		if (id == R.id.register_birthdate_edit) {
			result = birthdayEditClick();
		} else if (id == R.id.register_country_edit) {
			result = countryEditClick();
		} else if (id == R.id.register_gender_edit) {
			result = genderEditClick();
		}
		return result;
	}

	/**
	 * Abstract so that each caller supplies onPostExecute. Results are read through getUser and
	 * getException once the task completes.
	 */
	private static abstract class RegisterTask extends SimpleAsyncTask {
		private UserRegistrationStrategy strategy;
		private User user;
		private Exception exception;

		public RegisterTask(UserRegistrationStrategy strategy) {
			this.strategy = strategy;
		}

		public User getUser() {
			return user;
		}

		public Exception getException() {
			return exception;
		}

		/**
		 * On success, the created user is read back from the strategy. A RegistrationException is
		 * stored without logging, while other APIExceptions are logged and stored. Both failure
		 * cases leave user null, which registerTaskComplete treats as failure.
		 */
		@Override
		protected void doInBackground() {
			try {
				ApiService apiService = Host.getInstance().getApiService();
				apiService.execute(strategy);
				user = strategy.getUser();
				logger.debug("Successfully created account " + user.getUsername());
			} catch (RegistrationException ex) {
				exception = ex;
				user = null;
			} catch (APIException ex) {
				logger.error("Log in failure: " + ex.getMessage(), ex);
				exception = ex;
				user = null;
			}
		}
	}
}
