/*
 * Writes the SDK's messages to the Android log under one tag. Each method checks the shared
 * enabled flag first, so nothing is logged until setEnabled(true). The alias methods forward to
 * info and error.
 */
package cn.m4399.operate.support;

import android.util.Log;

/**
 * The SDK's log. It writes only while enabled, which init does when the game's config turns
 * debugging on.
 */
public final class Logger {

    private static final String TAG = "m4399operate";
    /**
     * Starts false, so every call made before setEnabled(true) is dropped. The flag is static and
     * shared by all callers.
     */
    private static boolean enabled;

    private Logger() {
    }

    /**
     * Switch logging on or off.
     */
    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void info(String msg) {
        if (enabled) {
            // String.valueOf turns a null message into the text "null".
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void log(String msg) {
        info(msg);
    }

    public static void debug(String format, Object... args) {
        if (enabled) {
            // The format string is only built while logging is enabled, so disabled calls skip the
            // formatting work.
            Log.d(TAG, String.format(format, args));
        }
    }

    public static void e(String format, Object... args) {
        if (enabled) {
            Log.e(TAG, String.format(format, args));
        }
    }

    public static void warn(String msg) {
        if (enabled) {
            Log.w(TAG, String.valueOf(msg));
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    public static void logError(String msg) {
        error(msg);
    }

    public static void logException(Throwable e) {
        if (enabled) {
            // The throwable is passed along so its stack trace is logged too.
            Log.e(TAG, String.valueOf(e.getMessage()), e);
        }
    }
}
