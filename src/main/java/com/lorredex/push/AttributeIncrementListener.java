/*
 * Waits for the installation-sent status, then increments the stored attributes through the client
 * and unregisters itself from the client's event bus.
 */
package com.lorredex.push;

import java.util.HashMap;

public final class AttributeIncrementListener {

	private AdpPushClient client;
	private HashMap attributes;

	AttributeIncrementListener(AdpPushClient client, HashMap attributes) {
		this.client = client;
		this.attributes = attributes;
	}

	public void onEvent(ChabokCommunicateStatus status) {
		if (status == ChabokCommunicateStatus.InstallationSuccessfullySent) {
			client.incrementUserAttribute(attributes);
			Logger.d(AdpPushClient.TAG, "Installation successfully sent, Start incrementing attributes (" + attributes.toString() + ")");
			// Unregistering here means the increment runs only once per listener.
			client.eventBus.unregister(this);
		}
	}
}
