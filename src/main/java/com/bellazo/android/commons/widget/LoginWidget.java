package com.bellazo.android.commons.widget;

import android.view.View;

import java.util.Map;

/**
 * Defines the public interface for login widgets.
 *
 */
public interface LoginWidget {
	/**
	 * Return the {@link View} for the login widget.
	 * @return {@link View} for the widget
	 */
	View getView();
	
	/**
	 * Set the {@link LoginWidgetListener} that will receive login events from this widget.
	 * @param loginListener listener to be notified of events
	 */
	void setLoginWidgetListener(LoginWidgetListener loginListener);
	
	/**
	 * Used to determine requirement for a new login widget object.
	 * @return true if widget is finished with current task.
	 */
	boolean isFinished();
	
	/**
	 * Cancel an login operation, if any.
	 * @return true if cancelled, false if no operation was running
	 */
	boolean cancelLogin();
	
	/**
	 * Save state when the host activity is being destroyed or recreated.  This is
	 * a chance for the widget to store important state so it's not lost when the
	 * host activity goes away.
	 * @param nonConfigurationInstanceState map for containing state, if any
	 */
	void onSaveNonConfigurationInstanceState(Map<String, Object> nonConfigurationInstanceState);
}
