package com.lorredex.push;

import org.json.JSONObject;

/**
 * Acts only on CONNECTED: emits the stored event, then unregisters itself from the bus. Other
 * statuses do nothing.
 */
public final class ConnectedEventSender {

	private AdpPushClient client;
	private String eventName;
	private JSONObject payload;
	private boolean isRetained;
	private boolean isFallback;

	ConnectedEventSender(AdpPushClient client, String eventName, JSONObject payload, boolean isRetained, boolean isFallback) {
		this.client = client;
		this.eventName = eventName;
		this.payload = payload;
		this.isRetained = isRetained;
		this.isFallback = isFallback;
	}

	public void onEvent(ConnectionStatus status) {
		if (status == ConnectionStatus.CONNECTED) {
			client.emit(PushEventType.event, eventName, client.getInstallationId(), payload, isRetained, isFallback);
			client.eventBus.unregister(this);
		}
	}
}
