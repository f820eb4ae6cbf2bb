/*
 * Callback invoked once for each connectivity broadcast that NetworkConnectionIntentReceiver
 * receives.
 */
package com.lorredex.push;

interface NetworkChangeListener {
    void onNetworkChange();
}
