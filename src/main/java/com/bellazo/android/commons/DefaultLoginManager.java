/*
 * Keeps the signed-in User in memory and mirrors it into the app's default SharedPreferences,
 * where a stored username marks a session. initialize() rebuilds the User from those preferences
 * at startup, while login() and logout() both go through writePrefs(). writePrefs() replaces the
 * in-memory user, rewrites every stored key through write(), commits, and then login() or logout()
 * tells the registered LoginListener. Subclasses can widen what is stored by overriding
 * createUser(), read() and write(), because read() fills whatever object createUser() returned.
 */
package com.bellazo.android.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bellazo.api.service.model.User;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLoginManager implements LoginManager {

	private static final Logger logger = LoggerFactory.getLogger(DefaultLoginManager.class);

	protected Context context;

	protected User user;

	/**
	 * Returned as is by getDefaultAlbum(); nothing in this class changes it from "/".
	 */
	protected String defaultAlbum = "/";

	/**
	 * Optional; login() and logout() skip the callback while it is null.
	 */
	private LoginListener loginListener;

	// the system timestamp of the last time we logged in
	private long lastLoginTime = -1;

	public DefaultLoginManager(Context context) {
		this.context = context;
	}

	public void setLoginListener(LoginListener loginListener) {
		this.loginListener = loginListener;
	}

	/** {@inheritDoc} */
	public void initialize() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A session counts as present only when a username is stored; otherwise user stays null
		// and isLoggedIn() reports false.
		if (this.isAuthenticated(preferences)) {
			logger.debug("initialize() User is authenticated, populating user object");
			// createUser() must run before read(), because read() writes into the user field that
			// this line sets.
			user = this.createUser();
			this.read(preferences);
		} else {
			logger.debug("initialize() User is NOT authenticated, nothing to do");
		}
	}

	protected boolean isAuthenticated(SharedPreferences preferences) {
		// Only the username key decides; a token or other keys stored without a username do not
		// count as a session.
		return preferences.getString(Preferences.USERNAME, null) != null;
	}

	protected User createUser() {
		return new User();
	}

	protected void read(SharedPreferences preferences) {
		// read user
		user.setUsername(preferences.getString(Preferences.USERNAME, null));
		// Missing keys fall back to defaults, so a partially stored user still loads: subdomain
		// becomes "api", secret and album URL become empty strings, premium false and age 0.
		user.setSubdomain(preferences.getString(Preferences.SUBDOMAIN, "api"));
		user.setOauthToken(preferences.getString(Preferences.TOKEN, null));
		user.setOauthTokenSecret(preferences.getString(Preferences.SECRET, ""));
		user.setPremium(preferences.getBoolean(Preferences.PREMIUM, false));
		user.setAge(preferences.getInt(Preferences.AGE, 0));
		// BIRTHDATE is stored as epoch milliseconds by setValue(Editor, String, Date); when the
		// key is absent, the default 0 yields new Date(0), the epoch, rather than null.
		user.setBirthdate(new Date(preferences.getLong(Preferences.BIRTHDATE, 0)));
		user.setAreaCode(preferences.getString(Preferences.AREA_CODE, null));
		user.setPostalCode(preferences.getString(Preferences.POSTAL_CODE, null));
		user.setCountry(preferences.getString(Preferences.COUNTRY, null));
		user.setGender(preferences.getString(Preferences.GENDER, null));
		user.setEducation(preferences.getString(Preferences.EDUCATION, null));
		user.setAlbumUrl(preferences.getString(Preferences.ALBUM_URL, ""));
	}

	public boolean isLoggedIn() {
		return user != null;
	}

	public String getUsername() {
		return user == null ? null : user.getUsername();
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public User getUser() {
		return user;
	}

	public String getDefaultAlbum() {
		return defaultAlbum;
	}

	protected void write(Editor editor) {

		// A null user clears every key the else branch can write, so the next initialize() finds
		// no username and leaves the manager logged out.
		if (user == null) {
			editor.remove(Preferences.USERNAME);
			editor.remove(Preferences.SUBDOMAIN);
			editor.remove(Preferences.TOKEN);
			editor.remove(Preferences.SECRET);
			editor.remove(Preferences.AGE);
			editor.remove(Preferences.BIRTHDATE);
			editor.remove(Preferences.AREA_CODE);
			editor.remove(Preferences.POSTAL_CODE);
			editor.remove(Preferences.COUNTRY);
			editor.remove(Preferences.GENDER);
			editor.remove(Preferences.EDUCATION);
			editor.remove(Preferences.PREMIUM);
			editor.remove(Preferences.ALBUM_URL);
		} else {
			setValue(editor, Preferences.USERNAME, user.getUsername());
			setValue(editor, Preferences.SUBDOMAIN, user.getSubdomain());
			setValue(editor, Preferences.TOKEN, user.getOauthToken());
			setValue(editor, Preferences.SECRET, user.getOauthTokenSecret());
			// Age and premium are primitives and are always written; the other fields go through
			// setValue, which removes the key for a null value instead of storing null.
			editor.putInt(Preferences.AGE, user.getAge());
			setValue(editor, Preferences.BIRTHDATE, user.getBirthdate());
			setValue(editor, Preferences.AREA_CODE, user.getAreaCode());
			setValue(editor, Preferences.POSTAL_CODE, user.getPostalCode());
			setValue(editor, Preferences.COUNTRY, user.getCountry());
			setValue(editor, Preferences.GENDER, user.getGender());
			setValue(editor, Preferences.EDUCATION, user.getEducation());
			editor.putBoolean(Preferences.PREMIUM, user.isPremium());
			setValue(editor, Preferences.ALBUM_URL, user.getAlbumUrl());
		}
	}

	/**
	 * Removing the key rather than storing null lets read()'s defaults apply to absent fields.
	 */
	protected void setValue(Editor editor, String key, String value) {
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
	}

	protected void setValue(Editor editor, String key, Date value) {
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putLong(key, value.getTime());
		}
	}

	/**
	 * The listener fires after writePrefs() has committed, so it sees the new user both in memory
	 * and in preferences.
	 */
	public void login(User user) {
		this.writePrefs(user);
		if (loginListener != null) {
			loginListener.onLoggedIn(user);
		}
	}

	public void logout() {
		// The outgoing user is captured before writePrefs(null) clears the field, so onLoggedOut
		// receives whoever was logged in, or null if nobody was.
		User prevUser = user;
		this.writePrefs(null);
		if (loginListener != null) {
			loginListener.onLoggedOut(prevUser);
		}
	}

	public void writePrefs(User user) {
		// Must be called on the main thread; any other thread gets a RuntimeException before any
		// state changes.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new RuntimeException("DefaultLoginManager.setUser() called on non-UI thread");
		}
		logger.debug("Updating user to " + ((user == null) ? "null" : user.getUsername()));

		// The field is set before write(), which reads this.user rather than the parameter.
		this.user = user;

		if (user != null) {
			// Only a login updates the timestamp; a logout leaves the previous value, and it stays
			// -1 until the first login on this instance.
			lastLoginTime = System.currentTimeMillis();
		}

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final Editor editor = preferences.edit();
		write(editor);
		// commit() writes synchronously on the calling main thread, and its boolean result is not
		// checked.
		editor.commit();
	}

	public static class Preferences {
		public static final String USERNAME = "username";
		public static final String SUBDOMAIN = "subdomain";
		public static final String TOKEN = "token";
		public static final String SECRET = "secret";
		public static final String AGE = "user_age";
		public static final String BIRTHDATE = "birthdate";
		public static final String AREA_CODE = "area_code";
		public static final String POSTAL_CODE = "postal_code";
		public static final String COUNTRY = "country";
		public static final String GENDER = "gender";
		public static final String EDUCATION = "education";
		public static final String PREMIUM = "premium";
		public static final String ALBUM_URL = "album_url";

	}
}
