/*
 * Thin static aliases over Logger.println, so messages from both classes share one level filter.
 * log maps to DEBUG and logInfo to INFO, so log calls are dropped at the default INFO level.
 */
package com.lorredex.push;

/**
 * The same logger as Logger under the names the service code uses.
 */
public final class PushLogger {
    /**
     * Same value as Logger.TAG, so filtering logcat by that one tag shows output from both
     * classes.
     */
    public static final String TAG = Logger.TAG;

    private PushLogger() {
    }

    public static void verbose(String tag, String msg) {
        Logger.println(LogLevel.VERBOSE, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        Logger.println(LogLevel.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable t) {
        Logger.println(LogLevel.DEBUG, tag, msg, t);
    }

    /**
     * log is another name for debug, not a separate level.
     */
    public static void log(String tag, String msg) {
        Logger.println(LogLevel.DEBUG, tag, msg, null);
    }

    public static void log(String tag, String msg, Throwable t) {
        Logger.println(LogLevel.DEBUG, tag, msg, t);
    }

    public static void info(String tag, String msg) {
        Logger.println(LogLevel.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable t) {
        Logger.println(LogLevel.INFO, tag, msg, t);
    }

    /**
     * logInfo behaves exactly like info without a throwable.
     */
    public static void logInfo(String tag, String msg) {
        Logger.println(LogLevel.INFO, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        Logger.println(LogLevel.WARN, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        Logger.println(LogLevel.ERROR, tag, msg, null);
    }
}
