/*
 * Turns per-activity start and stop callbacks into app-wide foreground and background changes for
 * an AppListener. Only the started and stopped callbacks do anything. isForeground reads the same
 * counter, so its answer reflects the callbacks received so far.
 */
package com.lorredex.push;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities and tells the listener when the first one starts and when
 * the last one stops.
 */
final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private final AppListener listener;
    private int started;

    ForegroundTracker(AppListener listener) {
        this.listener = listener;
    }

    boolean isForeground() {
        return started > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old count, so only the 0→1 start notifies; a second
        // activity starting while one is visible takes the count to 2 without a call.
        if (started++ == 0) {
            listener.onBecameForeground(activity.getClass());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative when a stop arrives with no matching
        // start; only the 1→0 stop notifies.
        if (started > 0 && --started == 0) {
            listener.onBecameBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
