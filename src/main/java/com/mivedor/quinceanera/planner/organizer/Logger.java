/*
 * Static one-line wrappers over android.util.Log: each passes its tag, message and optional
 * throwable straight through. log and debug both write at debug level, while error, logError and
 * logException all write at error level. logException differs only in taking an Exception rather
 * than a Throwable.
 */
package com.mivedor.quinceanera.planner.organizer;

import android.util.Log;

/**
 * Logger.java - Static log helpers over android.util.Log, tagged with the caller's tag.
 */
public class Logger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable error) {
        Log.d(tag, message, error);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * Warn has only the form with a throwable; there is no warn(tag, message).
     */
    public static void warn(String tag, String message, Throwable error) {
        Log.w(tag, message, error);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logError(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public static void logException(String tag, String message, Exception exception) {
        Log.e(tag, message, exception);
    }
}
