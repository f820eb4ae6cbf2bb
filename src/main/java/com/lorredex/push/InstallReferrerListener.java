/*
 * Stores install referrer data and fetches deferred data only when that data is new or has
 * changed.
 */
package com.lorredex.push;

final class InstallReferrerListener implements InstallReferrerCallback {
    private AdpPushClient client;

    InstallReferrerListener(AdpPushClient client) {
        this.client = client;
    }

    @Override
    public final void onInstallReferrer(String installReferrer, long clickTs, long installBeginTs) {
        // A null referrer is ignored; if the stored referrer and both timestamps match exactly,
        // the method returns early, so fetchDeferredData runs only on changed data.
        if(installReferrer == null ) return;
        if (client.hasInstallReferrerData() && clickTs == client.getInstallReferrerClickTs() &&
                installBeginTs == client.getInstallReferrerInstallBeginTs() &&
                installReferrer.equals(client.getInstallReferrer())) {
            return;
        } else {
            // The referrer is stored encrypted and the timestamps as plain longs, each written
            // with its own asynchronous apply.
            client.getSharedPreferences().edit().putString("CHK_INSTALL_REFERRER", StringCipher.encrypt(AdpPushClient.context, installReferrer)).apply();
            client.getSharedPreferences().edit().putLong("CHK_INSTALL_REF_CLICK_TS_L", clickTs).apply();
            client.getSharedPreferences().edit().putLong("CHK_INSTALL_REF_BEGIN_TS_L", installBeginTs).apply();
            client.fetchDeferredData();
            return;
        }
    }
}
