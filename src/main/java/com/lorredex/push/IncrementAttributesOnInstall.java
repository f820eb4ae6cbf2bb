/*
 * Delays an attribute increment until installation is reported. onEvent ignores every status
 * except InstallationSuccessfullySent. On that status it increments the stored attributes through
 * the client and unregisters itself from the client's event bus, so the increment happens once.
 */
package com.lorredex.push;

import java.util.HashMap;

public final class IncrementAttributesOnInstall {
    private AdpPushClient client;
    private HashMap attributes;

    IncrementAttributesOnInstall(AdpPushClient client, HashMap attributes) {
        this.client = client;
        this.attributes = attributes;
    }

    public final void onEvent(ChabokCommunicateStatus status) {
        if (status == ChabokCommunicateStatus.InstallationSuccessfullySent) {
            this.client.incrementUserAttribute(this.attributes);
            PushLogger.log(AdpPushClient.TAG, "Installation successfully sent, Start incrementing attributes (" + this.attributes.toString() + ")");
            this.client.eventBus.unregister(this);
        }
    }
}
