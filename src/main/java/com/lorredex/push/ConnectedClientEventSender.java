/*
 * Waits for the CONNECTED status, then emits the stored JSON as a "clientEvent" for this
 * installation and unregisters itself, so each sender emits once.
 */
package com.lorredex.push;

import org.json.JSONObject;

public final class ConnectedClientEventSender {

	private AdpPushClient client;
	private JSONObject data;

	ConnectedClientEventSender(AdpPushClient client, JSONObject data) {
		this.client = client;
		this.data = data;
	}

	public void onEvent(ConnectionStatus status) {
		if (status == ConnectionStatus.CONNECTED) {
			client.emit(PushEventType.event, "clientEvent", client.getInstallationId(), this.data, true, false);
			client.eventBus.unregister(this);
		}
	}
}
