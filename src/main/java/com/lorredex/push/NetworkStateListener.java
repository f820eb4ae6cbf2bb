/*
 * On each network change, connects when the network is available and cancels any pending reconnect
 * otherwise.
 */
package com.lorredex.push;

final class NetworkStateListener implements NetworkChangeListener {

	private PushServiceManager connection;

	NetworkStateListener(PushServiceManager connection) {
		this.connection = connection;
	}

	@Override
	public void onNetworkChange() {
		// Locking on the PushServiceManager class keeps concurrent change callbacks from
		// interleaving this check and action.
		synchronized (PushServiceManager.class) {
			if (connection.isNetworkAvailable()) {
				Logger.i(PushServiceManager.TAG, "Network available");
				connection.connect();
			} else {
				Logger.i(PushServiceManager.TAG, "Network un-available");
				connection.cancelReconnect();
			}
		}
	}
}
