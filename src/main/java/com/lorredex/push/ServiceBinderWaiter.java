/*
 * onServiceConnected hands the binder over through a one-slot queue, and awaitBinder waits for it
 * on another thread for up to timeoutMillis.
 */
package com.lorredex.push;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A {@link ServiceConnection} that captures the {@link IBinder} and makes it available.
 */
final class ServiceBinderWaiter implements ServiceConnection {
    private boolean bindStarted = false;
    /**
     * With capacity one, the binder from the first connection waits here until awaitBinder takes
     * it.
     */
    private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);
    private long timeoutMillis;

    public ServiceBinderWaiter(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        try {
            binderQueue.put(service);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
    }

    /**
     * Allowed once per instance; a second call throws IllegalStateException. It returns null if no
     * binder arrives in time, and when run on the main thread it waits out the whole timeout,
     * because connection callbacks arrive there.
     */
    public final IBinder awaitBinder() throws InterruptedException {
        if (bindStarted) {
            throw new IllegalStateException();
        }

        bindStarted = true;
        return binderQueue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
