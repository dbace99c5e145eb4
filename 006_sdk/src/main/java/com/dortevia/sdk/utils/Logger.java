/*
 * Sends debug, warning and error messages to Android's log through static methods, using tags and
 * prefixes from StringDecryptor. Debug output depends on a static flag that starts false and is
 * set through the singleton's setEnabled. Warnings and errors are always written. An optional
 * start Date adds elapsed milliseconds to a debug line, and an optional exception adds its
 * toString.
 */
package com.dortevia.sdk.utils;

import android.util.Log;

import java.util.Date;

public class Logger {
    private static final Logger INSTANCE = new Logger();

    public static Logger getInstance() {
        return INSTANCE;
    }

    private Logger() {
    }

    /**
     * Although this is called on the instance, it writes the static flag that every static debug
     * call reads.
     */
    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    private static boolean enabled = false;

    public static void debug(String message) {
        debug(message, null);
    }

    public static void debug(String message, Date since) {
        if (enabled) {
            if (since != null) {
                // Elapsed milliseconds since the given Date, e.g. a Date taken 1500 ms earlier
                // gives 1500 between the two decoded fragments.
                long timeElapsed = new Date().getTime() - since.getTime();
                Log.d(StringDecryptor.decrypt(""), message + StringDecryptor.decrypt("") + timeElapsed + StringDecryptor.decrypt(""));
            } else {
                Log.d(StringDecryptor.decrypt(""), message);
            }
        }
    }

    public static void warn(String message) {
        warn(message, null);
    }

    /**
     * Unlike debug, this is not gated by the enabled flag.
     */
    public static void warn(String message, Exception e) {
        if (e != null) {
            Log.w(StringDecryptor.decrypt(""), StringDecryptor.decrypt("")
                    + message + StringDecryptor.decrypt("") + e.toString());
        } else {
            Log.w(StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt("") + message);
        }
    }

    public static void error(String message) {
        error(message, null);
    }

    public static void error(String message, Exception e) {
        if (e != null) {
            Log.e(StringDecryptor.decrypt(""), StringDecryptor.decrypt("")
                    + message + StringDecryptor.decrypt("") + e.toString());
        } else {
            Log.e(StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt("") + message);
        }
    }

}
