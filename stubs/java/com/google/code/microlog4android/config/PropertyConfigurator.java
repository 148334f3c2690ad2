/*
 * Stand-in for microlog4android's PropertyConfigurator, which no package registry serves. With
 * only the members commons/logging/ConfigurationHelper calls, it loads the named properties file
 * from the app's assets and applies the level it names (microlog.level: TRACE, DEBUG, INFO, WARN,
 * ERROR or FATAL) to the app's logging, which slf4j hands to java.util.logging.
 */
package com.google.code.microlog4android.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PropertyConfigurator {
	public static final String LEVEL_KEY = "microlog.level";

	private final Context context;

	private PropertyConfigurator(Context context) {
		this.context = context;
	}

	public static PropertyConfigurator getConfigurator(Context context) {
		return new PropertyConfigurator(context);
	}

	public void configure(String fileName) {
		Properties properties = new Properties();
		try (InputStream in = context.getAssets().open(fileName)) {
			properties.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read logging properties " + fileName, e);
		}
		Level level = toLevel(properties.getProperty(LEVEL_KEY, "INFO").trim());
		Logger root = Logger.getLogger("");
		root.setLevel(level);
		for (Handler handler : root.getHandlers()) {
			handler.setLevel(level);
		}
	}

	private static Level toLevel(String name) {
		switch (name.toUpperCase()) {
		case "TRACE":
			return Level.FINEST;
		case "DEBUG":
			return Level.FINE;
		case "WARN":
			return Level.WARNING;
		case "ERROR":
		case "FATAL":
			return Level.SEVERE;
		default:
			return Level.INFO;
		}
	}
}
