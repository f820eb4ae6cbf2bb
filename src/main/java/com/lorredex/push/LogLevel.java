/*
 * Severity levels, lowest first; Logger compares their ordinals to filter messages.
 */
package com.lorredex.push;

/**
 * In android.util.Log's order: a level's priority is its ordinal + 2 (VERBOSE = Log.VERBOSE).
 */
public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
