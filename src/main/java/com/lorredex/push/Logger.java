/*
 * Static logging front end: every public method funnels into println, which filters against the
 * mutable static logLevel and then maps the level to an android.util.Log priority.
 */
package com.lorredex.push;

import android.util.Log;

/**
 * Writes to android.util.Log; messages below logLevel are dropped.
 */
public final class Logger {
    public static final String TAG = "LorredexPush";
    public static LogLevel logLevel = LogLevel.INFO;

    private Logger() {
    }

    static void println(LogLevel level, String tag, String msg, Throwable t) {
        // With the default INFO (ordinal 2), VERBOSE (0) and DEBUG (1) fall below it and are
        // dropped.
        if (level.ordinal() < logLevel.ordinal()) {
            return;
        }
        // Adding Log.VERBOSE (2) turns WARN's ordinal 3 into priority 5, which is Log.WARN; a
        // throwable's stack trace is appended after a newline.
        Log.println(level.ordinal() + Log.VERBOSE, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
    }

    public static void v(String tag, String msg) {
        println(LogLevel.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        println(LogLevel.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable t) {
        println(LogLevel.DEBUG, tag, msg, t);
    }

    public static void i(String tag, String msg) {
        println(LogLevel.INFO, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        println(LogLevel.ERROR, tag, msg, null);
    }
}
