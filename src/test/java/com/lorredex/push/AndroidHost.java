/*
 * Each test builds one host before anything else. The constructor disconnects any live connection
 * and then nulls the library's singletons by reflection, so the next getInstance or init call
 * builds fresh ones. runUntil acts as the test's clock: it drains the main looper, delivers
 * started services to a single PushService controller, polls a condition, and sleeps between
 * rounds.
 */
package com.lorredex.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;

/**
 * Plays the Android system for the library under Robolectric: it runs the main looper and the
 * services the library starts, and gives each run a fresh process (the library's statics).
 */
public final class AndroidHost {
    private ServiceController<PushService> pushService;

    public AndroidHost() throws Exception {
        if (PushServiceManager.connection != null) {
            // Disconnecting before the field is cleared keeps the old connection from carrying on
            // into the next test.
            PushServiceManager.connection.disconnect();
        }
        setStatic(PushServiceManager.class, "instance", null);
        setStatic(PushServiceManager.class, "connection", null);
        // The cache is replaced with an empty RingBuffer instead of being cleared in place.
        setStatic(PushServiceManager.class, "messageCache", new RingBuffer<String>(200));
        setStatic(AdpPushClient.class, "instance", null);
        setStatic(PublishFallbackManager.class, "instance", null);
        // Clearing EventBus's default instance drops every subscriber left by earlier tests, so
        // PublishFallbackManager has to register again through getInstance.
        setStatic(EventBus.class, "defaultInstance", null);
        // Tests start with the screen on, so RECONNECT commands do reconnect.
        PushServiceManager.screenOn = true;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible allows private static fields to be written.
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A callback that keeps its outcome (the value, or the error) and whether it came on the main thread. */
    public static final class Result<T> implements Callback<T> {
        public volatile Object outcome;
        public volatile boolean onMain;

        @Override
        public void onSuccess(T value) {
            // Recorded so a test can check which thread delivered the callback.
            onMain = Looper.myLooper() == Looper.getMainLooper();
            // Written after onMain, so a poller that sees a non-null outcome also sees onMain;
            // both fields are volatile.
            outcome = value;
        }

        @Override
        public void onFailure(Throwable error) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            outcome = error;
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper and the started services until done holds or the time is up. */
    public boolean runUntil(Condition done, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Runs every queued main-looper task, such as the library's AsyncTask onPostExecute
            // calls.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
                // Only PushService starts are run; other started services are taken off the queue
                // and ignored.
                if (PushService.class.getName().equals(intent.getComponent().getClassName())) {
                    if (pushService == null) {
                        // The controller is created on the first start and then reused, so later
                        // commands reach the same service and its manager.
                        pushService = Robolectric.buildService(PushService.class, intent).create();
                    }
                    pushService.withIntent(intent).startCommand(0, 0);
                }
            }
            // The condition is checked after every round, so one that already holds returns true
            // after a single pass.
            if (done.holds()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Gives background threads time to work between rounds.
            Thread.sleep(20);
        }
    }
}
