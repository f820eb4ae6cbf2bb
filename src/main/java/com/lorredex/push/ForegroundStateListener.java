/*
 * Reacts to the app moving between foreground and background. On the first foreground while
 * isFreshStart is set, it records launch stats, posts LAUNCH (and INSTALL for a new install),
 * starts registration and then clears the flag.
 */
package com.lorredex.push;

final class ForegroundStateListener implements AppListener {
    private AdpPushClient client;

    ForegroundStateListener(AdpPushClient client) {
        this.client = client;
    }

    @Override
    public final void onBecameForeground(Class activityClass) {

        if (client.isFreshStart) {
            PushLogger.info(AdpPushClient.TAG, "Application Launch");
            client.updateLaunchStats();
            client.eventBus.post(AppState.LAUNCH);
            if (client.isNewInstall) {
                client.eventBus.post(AppState.INSTALL);
            }
            client.doRegister();
            client.isFreshStart = false;
        }

        if (client.isAutoResetBadge()) {
            client.resetBadge();
        }

        // The push service is asked to start on every foreground; unless the client should be
        // sticky, the background timer is reset here and started again on background.
        PushService.sendAction(client.getApplicationContext(), "START");

        if (!client.shouldBeSticky()) {
            client.resetBackgroundTimer();
        }

        client.eventBus.post(AppState.FOREGROUND);
    }

    @Override
    public final void onBecameBackground() {
        if (!client.shouldBeSticky()) {
            client.startBackgroundTimer();
        } 

        client.eventBus.post(AppState.BACKGROUND);
    }
}
