/*
 * Loads the microlog4android configuration from the host's app context, choosing
 * microlog-debug.properties when the host is in debug mode and microlog.properties otherwise.
 */
package com.bellazo.android.commons.logging;

import com.google.code.microlog4android.config.PropertyConfigurator;
import com.bellazo.android.commons.Host;

public class ConfigurationHelper {
	public static void configure() {
		PropertyConfigurator configurator = PropertyConfigurator.getConfigurator(Host.getInstance().getAppContext());
		if (Host.getInstance().isDebug()) {
			configurator.configure("microlog-debug.properties");
		} else {
			configurator.configure("microlog.properties");
		}
	}

}
