package com.lorredex.push;

import android.content.Intent;

/**
 * Event carrying the intent and client to listeners; enabled is false when the default is
 * prevented, and silent is copied from the argument.
 */
public class createNotificationEvent {

    private Intent intent;

    private AdpPushClient client;

    private boolean enabled;

    private boolean silent;

    public createNotificationEvent(AdpPushClient client, Intent intent, boolean isDefaultPrevented, boolean isSilent) {
        this.intent = intent;
        this.client = client;
        this.enabled = !isDefaultPrevented;
        this.silent = isSilent;
    }

    public final Intent getIntent() {
        return intent;
    }

    public final AdpPushClient getClient() {
        return client;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isSilent() {
        return silent;
    }
}
