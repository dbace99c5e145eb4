/*
 * Writes SDK messages to Android logcat, with one static switch deciding whether debug output
 * appears. Warn and error always log. The log tag and the text around each message come from
 * StringDecryptor. The timed debug variant adds the milliseconds since a given start.
 */
package com.dortevia.sdk.utils;

import android.util.Log;

import java.util.Date;

/*
 * Using logcat to communicate with developers.
 */
public class DorteviaLogger {
	/**
	 * Created eagerly. It is the only way to reach setEnabled, because the constructor is private.
	 */
	private final static DorteviaLogger instance = new DorteviaLogger();

	public static DorteviaLogger getInstance() {
		return instance;
	}

	private DorteviaLogger() {

	}

	/**
	 * An instance method that writes the static flag, so it turns debug output on or off for every
	 * static call.
	 */
	public void setEnabled(boolean enabled) {
		DorteviaLogger.enabled = enabled;
	}

	/**
	 * Starts false, so debug calls log nothing until setEnabled(true) runs.
	 */
	private static boolean enabled = false;

	public static void debug(String message) {
		debug(message, null);
	}

	public static void debug(String message, Date dateStarted) {
		if (enabled) {
			if (dateStarted != null) {
				Date finished = new Date();
				// Example: a start of 1000 ms and a finish of 1250 ms give 250.
				long duration = finished.getTime() - dateStarted.getTime();
				Log.d(StringDecryptor.decrypt(""), message + StringDecryptor.decrypt("") + duration + StringDecryptor.decrypt(""));
			} else {
				Log.d(StringDecryptor.decrypt(""), message);
			}
		}
	}

	public static void warn(String message) {
		warn(message, null);
	}

	public static void warn(String message, Exception e) {
		// Does not check the enabled flag.
		if (e != null) {
			Log.w(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + message + StringDecryptor.decrypt("") + e.toString());
		} else {
			Log.w(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + message);
		}
	}

	public static void error(String message) {
		error(message, null);
	}

	public static void error(String message, Exception e) {
		if (e != null) {
			Log.e(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + message + StringDecryptor.decrypt("") + e.toString());
		} else {
			Log.e(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + message);
		}

	}
}
