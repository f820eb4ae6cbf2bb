/*
 * Calls client.updateRegistration with the force flag, unless registration has already happened
 * once or the app is not in the foreground.
 */
package com.lorredex.push;

final class RegisterRunnable implements Runnable {
    private AdpPushClient client;
    private boolean force;

    RegisterRunnable(AdpPushClient client,boolean force) {
        this.client = client;
        this.force = force;

    }

    @Override
    public final void run() {
        // Both early exits clear client.registering, so the flag does not stay set after a skipped
        // attempt.
        if (client.registeredOnce) {
            PushLogger.warn(AdpPushClient.TAG, "Already Registered Once!");
            client.registering = false;
            return;
        }
        if (!client.foreground.isForeground()) {
            PushLogger.warn(AdpPushClient.TAG, "Don't register in non-foreground mode!");
            client.registering = false;
            return;
        }
        PushLogger.info(AdpPushClient.TAG, "Registering to Chabok, foreground:" + client.isForeground());
        client.updateRegistration(force);
    }
}
