/*
 * Registers itself on the application context inside its constructor, so constructing it is enough
 * to start connectivity broadcasts flowing to the listener until unregister runs.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Watches connectivity changes from creation until unregister() and tells the listener of each.
 */
final class NetworkConnectionIntentReceiver extends BroadcastReceiver {
    private final Context context;
    private final NetworkChangeListener listener;

    NetworkConnectionIntentReceiver(Context context, NetworkChangeListener listener) {
        // Keeping the application context rather than the caller's means registration and
        // unregister always use the same context, whichever context was passed in.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not inspected, so the listener cannot tell a connect from a disconnect and
        // has to query the current state itself.
        listener.onNetworkChange();
    }

    void unregister() {
        context.unregisterReceiver(this);
    }
}
