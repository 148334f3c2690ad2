package com.bellazo.android.commons.motd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.R;
import com.bellazo.android.commons.api.service.model.MOTDMessage;
import com.bellazo.android.commons.dialog.AlertDialog;
import com.bellazo.android.commons.dialog.DialogPresenter;
import com.bellazo.android.commons.task.RetrieveMOTDTask;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class that manages message of the day notifications for the
 * application.
 */
public class MOTDManager {
	private static final Logger logger = LoggerFactory.getLogger(MOTDManager.class);
	/**
	 * Number of milliseconds to block between server checks for new MOTDs -
	 * this is the check interval used for production.
	 */
	private static final long MOTD_CHECK_INTERVAL_PROD = 1000 * 60 * 60 * 4;

	/**
	 * Number of milliseconds to block between server checks for new MOTDs -
	 * this is the check interval used for debug.
	 */
	private static final long MOTD_CHECK_INTERVAL_DEBUG = 1000 * 60 * 2;

	/** The preference key to store the ID of the last cached MOTD */
	public static final String PREF_MOTD_ID = "motd_id";

	/** The preference key to store the text of the last cached MOTD */
	public static final String PREF_MOTD_TEXT = "motd_text";
	
	/** The preference key to store the expiration date of the last cached MOTD */
	public static final String PREF_MOTD_EXPIRATION = "motd_expiration";
	
	/**
	 * The preference key to store whether or not the last cached MOTD has been
	 * shown to the user.
	 */
	public static final String PREF_MOTD_SHOWN = "motd_shown";

	/**
	 * The preference key to store the date and time that the motd was last
	 * checked for
	 */
	public static final String PREF_MOTD_LAST_CHECK = "motd_last_check";

	private static WeakReference<MOTDManager> instanceRef;

	/**
	 * Return the static instance of this singleton.
	 */
	public static MOTDManager getInstance() {
		// The instance is held only weakly. Once no caller keeps a strong reference, the next call
		// builds a fresh manager that reloads state from preferences and has no listeners.
		MOTDManager instance = null;
		if (instanceRef != null) {
			instance = instanceRef.get();
		}
		if (instance == null) {
			// Uses the application context from Host, so no Activity is retained.
			instance = new MOTDManager(Host.getInstance().getAppContext());
			instanceRef = new WeakReference<MOTDManager>(instance);
		}
		return instance;
	}
	
	/**
	 * Create and return an standard MessageOfTheDay dialog for the specified
	 * Activity and DialogPresenter.  If no MOTD is set, then this method will
	 * return null.
	 * 
	 * @param activity The Activity that owns the target dialog.
	 * @param dialogPresenter The DialogPresenter that should manage the dialog
	 * 
	 * @return The MessageOfTheDay dialog, not initially attached to the specified
	 * DialogPresenter.
	 */
	public Dialog createMOTDDialog(final Activity activity, final DialogPresenter dialogPresenter, final int dialogId) {
		Dialog result;
		// Passing true marks the message as shown and moves status to HasMessage as soon as the
		// dialog is built, before it is displayed.
		final String motdText = getLatestMOTD(true);
		if (motdText == null) {
			result = null;
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.motd_dialog_title);
			// The dialog is not cancelable, so it closes only through the button or an explicit
			// dismiss. Both paths remove it from the presenter.
			builder.setCancelable(false);
			builder.setNeutralButton(R.string.motd_dialog_close_button_text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialogPresenter.removePresenterDialog(dialogId);
				}
			});
			final View v = LayoutInflater.from(activity).inflate(R.layout.scrollable_dialog, null);
			final TextView text = (TextView) v.findViewById(R.id.dialog_text);
			text.setText(motdText);
			builder.setView(v);
			final Dialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					dialogPresenter.removePresenterDialog(dialogId);
				}
			});
			result = dialog;
		}
		return result;
	}

	private List<MOTDStatusChangeListener> listeners;
	private Context context;
	private RetrieveMOTDTask retrieveTask;
	private Integer lastMOTDId;
	private Long lastCheckTime;
	private Date lastMOTDExpiration;
	private Boolean lastMOTDShown;
	private MOTDStatus status;

	/**
	 * Private constructor to prevent external instantiation.
	 */
	private MOTDManager(Context context) {
		logger.debug("ctor()");
		this.context = context;
		initStatus();
	}

	/**
	 * Adds a new MOTD listener.
	 */
	public void addOnNewMessageListener(MOTDStatusChangeListener l) {
		if (listeners == null) {
			listeners = new CopyOnWriteArrayList<MOTDStatusChangeListener>();
		}
		listeners.add(l);
	}

	/**
	 * Determine if a new MOTD should be retrieved from the server. Check MOTD
	 * return void as the MOTD status is expected notify listeners when changes
	 * occur through the MOTDStatusChangeListener interface.
	 */
	public void checkMOTD() {
		// Expire first, so listeners see NoMessage even when no retrieval is started.
		if ((status != MOTDStatus.NoMessage) && isLastMOTDExpired()) {
			setStatus(MOTDStatus.NoMessage);
		}

		// A non-null task means a retrieval is in flight; onMOTDRetrieved clears it.
		if (retrieveTask == null) {
			// With no stored check time this is 0, so the first call checks at once. A production
			// check at T allows the next at T + 14,400,000 ms.
			long interval = getLastCheckTime() + getCheckInterval();
			if (interval <= System.currentTimeMillis()) {
				logger.debug("Starting MOTD check");

				retrieveTask = new RetrieveMOTDTask(getLastMOTDId(), 1) {
					@Override
					protected void onPostExecute() {
						super.onPostExecute();
						MOTDManager.this.onMOTDRetrieved(this);
					}
				};
				retrieveTask.run();
			} else {
				if (logger.isDebugEnabled())
					logger.debug("Skipping MOTD check, not enough time has elapsed since the last check on "
									+ new Date(getLastCheckTime()));
			}
		} else {
			logger.info("Ignoring check MOTD request, check already in progress");
		}
	}

	/**
	 * Returns the ID of the last retrieved MOTD.
	 */
	public int getLastMOTDId() {
		// 0 means no message has been stored, and initStatus treats it that way. The value is
		// cached after the first read.
		if (lastMOTDId == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			lastMOTDId = new Integer(prefs.getInt(PREF_MOTD_ID, 0));
		}
		return lastMOTDId;
	}

	/**
	 * Get the latest message of the day.
	 * 
	 * @param isMarkAsShown
	 *            if true, the MOTD is marked as having been shown to the user.
	 *            Note that this will take effect immediately and can't be
	 *            undone.
	 * 
	 * @return the latest MOTD or null if there is none
	 */
	public String getLatestMOTD(boolean isMarkAsShown) {
		String result;

		if (status == MOTDStatus.NoMessage) {
			result = null;
		} else if (isLastMOTDExpired()) {
			setStatus(MOTDStatus.NoMessage);
			result = null;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			result = prefs.getString(PREF_MOTD_TEXT, null);

			// Only the first call after a new message writes the flag. commit is synchronous, so
			// the flag survives a restart.
			if (isMarkAsShown && !isLastMOTDShown()) {
				// mark the current message as having been shown
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(PREF_MOTD_SHOWN, true);
				editor.commit();
				lastMOTDShown = true;
				setStatus(MOTDStatus.HasMessage);
			}
		}

		return result;
	}

	/**
	 * @return the status of MOTD checks
	 */
	public MOTDStatus getStatus() {
		return status;
	}

	/**
	 * Removes a new MOTD listener.
	 */
	public boolean removeOnNewMessageListener(MOTDStatusChangeListener l) {
		boolean result = false;
		if (listeners == null) {
			result = false;
		} else {
			result = listeners.remove(l);
		}
		return result;
	}

	private void fireStatusChange(MOTDStatus status) {
		if (listeners != null) {
			// CopyOnWriteArrayList lets a listener add or remove listeners during this loop
			// without a ConcurrentModificationException. The change applies from the next
			// notification.
			for (MOTDStatusChangeListener listener : listeners) {
				listener.onMOTDStatusChanged(this, status);
			}
		}
	}

	/**
	 * Return the check interval for this application, based on whether or not
	 * the application is running in debug mode.
	 */
	private long getCheckInterval() {
		// Production waits 1000*60*60*4 = 14,400,000 ms (4 hours). Debug waits 1000*60*2 = 120,000
		// ms (2 minutes).
		return Host.debug() ? MOTD_CHECK_INTERVAL_DEBUG : MOTD_CHECK_INTERVAL_PROD;
	}

	private long getLastCheckTime() {
		if (lastCheckTime == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			lastCheckTime = new Long(prefs.getLong(PREF_MOTD_LAST_CHECK, 0));
		}
		return lastCheckTime;
	}

	private void initStatus() {
		// An id of 0 or an expired message gives NoMessage. Otherwise the stored shown flag picks
		// HasMessage or NewMessage.
		if ((getLastMOTDId() == 0) || isLastMOTDExpired()) {
			status = MOTDStatus.NoMessage;
		} else if (isLastMOTDShown()) {
			status = MOTDStatus.HasMessage;
		} else {
			status = MOTDStatus.NewMessage;
		}
	}

	private boolean isLastMOTDExpired() {
		if (lastMOTDExpiration == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Long.MIN_VALUE marks a missing expiration, and such a message never expires. Only a
			// found date is cached, so a missing one is looked up again on each call.
			long dateMillis = prefs.getLong(PREF_MOTD_EXPIRATION, Long.MIN_VALUE);
			if (dateMillis == Long.MIN_VALUE) {
				lastMOTDExpiration = null;
			} else {
				lastMOTDExpiration = new Date(dateMillis);
			}
		}
		// Expired only when the end date is strictly before now.
		return lastMOTDExpiration == null ? false : (lastMOTDExpiration.compareTo(new Date()) < 0);
	}

	private boolean isLastMOTDShown() {
		if (lastMOTDShown == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			lastMOTDShown = new Boolean(prefs.getBoolean(PREF_MOTD_SHOWN, false));
		}
		return lastMOTDShown;
	}

	private void onMOTDRetrieved(RetrieveMOTDTask task) {
		List<MOTDMessage> messages;

		// A result from a task that is no longer current is ignored.
		if (task != retrieveTask) {
			logger.warn("onMOTDRetrieved(): task != retrieveTask");
			return;
		} else {
			// Cleared before processing so a later checkMOTD can start a new retrieval.
			retrieveTask = null;

			if (task.isSuccess()) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				messages = task.getMessages();

				// An empty list leaves the stored message unchanged but still records the check
				// time.
				if (messages.size() == 0) {
					logger.info("MOTD retrieval complete, no new messages");
				} else {
					logger.info("MOTD retrieval complete, retrieved " + messages.size() + " new message(s)");

					// Only the first message is stored.
					persistMessage(editor, messages.get(0));
				}

				// Store the current time so that we throttle the check interval
				long now = System.currentTimeMillis();
				lastCheckTime = new Long(now);
				editor.putLong(PREF_MOTD_LAST_CHECK, now);
				editor.commit();
			} else {
				// A failed retrieval does not record the check time, so the next checkMOTD tries
				// again at once.
				logger.error("Error retrieveing MOTD: " + task.getErrorMessage(), task.getException());

			}
		}
	}

	/**
	 * Only fills the editor; the caller commits it. The status change, and so the listener calls,
	 * happen before that commit.
	 */
	private void persistMessage(SharedPreferences.Editor e, MOTDMessage m) {
		e.putInt(PREF_MOTD_ID, m.getId());
		e.putString(PREF_MOTD_TEXT, m.getText());
		// Without an end date the expiration key is removed, which isLastMOTDExpired reads as
		// never expiring.
		if (m.getEndDate() == null) {
			e.remove(PREF_MOTD_EXPIRATION);
		} else {
			e.putLong(PREF_MOTD_EXPIRATION, m.getEndDate().getTime());
		}
		// reset the shown flag
		e.putBoolean(PREF_MOTD_SHOWN, false);
		// update member vars to reflect the change
		lastMOTDId = new Integer(m.getId());
		lastMOTDExpiration = m.getEndDate();
		lastMOTDShown = new Boolean(false);
		// A message whose end date has already passed goes straight to NoMessage.
		if (isLastMOTDExpired()) {
			setStatus(MOTDStatus.NoMessage);
		} else {
			setStatus(MOTDStatus.NewMessage);
		}
	}

	private void setStatus(MOTDStatus newStatus) {
		// Listeners fire only on an actual change, not on a repeated status.
		if (newStatus != status) {
			status = newStatus;
			fireStatusChange(newStatus);
		}
	}
}
