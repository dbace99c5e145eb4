/*
 * Static logger on android.util.Log: debug output is dropped unless debugEnabled is set, while
 * warn and error always log, with tags and prefixes taken from StringDecryptor. The singleton only
 * gives access to setDebugEnabled, which changes the one static flag that all callers share.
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

    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    static private boolean debugEnabled = false;

    static public void debug(String message) {
        debug(message, null);
    }

    static public void debug(String message, Date startTime) {
        if (debugEnabled) {
            if (startTime != null) {
                Date now = new Date();
                // With a start time, the elapsed milliseconds are appended between two decrypted
                // strings; e.g. a startTime 250 ms ago adds 250.
                long diff = now.getTime() - startTime.getTime();

                Log.d(StringDecryptor.decrypt(""), message + StringDecryptor.decrypt("") + diff + StringDecryptor.decrypt(""));
            } else {
                Log.d(StringDecryptor.decrypt(""), message);
            }
        }
    }

    static public void warn(String message) {
        warn(message, null);
    }

    static public void warn(String message, Exception e) {
        // Only the exception's toString is logged, not its stack trace.
        if (e != null) {
            Log.w(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + message + StringDecryptor.decrypt("") + e.toString());
        } else {
            Log.w(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + message);
        }
    }

    static public void error(String message) {
        error(message, null);
    }

    static public void error(String message, Exception e) {
        if (e != null) {
            Log.e(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + message + StringDecryptor.decrypt("") + e.toString());
        } else {
            Log.e(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + message);
        }
    }
}
