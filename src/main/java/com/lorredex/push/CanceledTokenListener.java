/*
 * When a token fetch is canceled, it posts a DeviceToken on the default EventBus built from the
 * fixed "---" value, "CANCELED" and 202, then logs a warning.
 */
package com.lorredex.push;

import com.google.android.gms.tasks.OnCanceledListener;

import de.greenrobot.event.EventBus;

final class CanceledTokenListener implements OnCanceledListener {
    private boolean forceUpdate;

    CanceledTokenListener(AdpPushClient client,boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    @Override
    public final void onCanceled() {
        DeviceToken deviceToken = new DeviceToken(SecureString.fromString("---"), "CANCELED", 202);
        deviceToken.setPackageName(AdpPushClient.class.getCanonicalName());
        // Silent is the inverse of forceUpdate, so a request that was not forced yields a silent
        // token.
        deviceToken.setSilent(!this.forceUpdate);
        EventBus.getDefault().post(deviceToken);
        PushLogger.warn(AdpPushClient.TAG, "Canceled get DeviceToken ");
    }
}
