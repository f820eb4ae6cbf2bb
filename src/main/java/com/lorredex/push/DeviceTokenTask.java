/*
 * Processes a DeviceToken off the main thread and decides whether the installation should be
 * saved. processDeviceToken runs under client._tokenLock. It drops tokens from the onNewToken path
 * that change nothing, fills the InstallationCallback with the token, error and message, and
 * returns true only when a save should follow. onPostExecute then runs on the main thread, calls
 * saveInstallation with the client's restartServiceState flag and clears that flag.
 */
package com.lorredex.push;

import android.os.AsyncTask;

import com.installation.sdk.client.InstallationCallback;

import java.util.Locale;

final class DeviceTokenTask extends AsyncTask {
    private AdpPushClient client;
    private DeviceToken token;
    private InstallationCallback listener;

    DeviceTokenTask(AdpPushClient client, DeviceToken deviceToken, InstallationCallback installationCallback) {
        this.client = client;
        this.token = deviceToken;
        this.listener = installationCallback;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return processDeviceToken();
    }


    @Override
    protected final void onPostExecute(Object result) {
        // The cast holds because processDeviceToken never returns null; false means the token was
        // dropped or sent down another path, and nothing is saved.
        if ((Boolean) result) {
            PushLogger.info(AdpPushClient.TAG, "Got token, now registering installation");

            client.saveInstallation(this.listener, client.restartServiceState);
            // The flag is cleared only after a save, so a dropped token leaves it set for the next
            // accepted one.
            client.restartServiceState = false;
        }
    }

    private Boolean processDeviceToken() {
        Boolean result = true;

        PushLogger.debug(AdpPushClient.TAG, "onEvent(DeviceToken).doInBackground()");
        // Holding _tokenLock keeps this work from overlapping with any other code that takes the
        // same lock, so two tokens cannot fill the listener at the same time.
        synchronized (client._tokenLock) {
            PushLogger.debug(AdpPushClient.TAG, "_tokenLock acquired");

            PushLogger.debug(AdpPushClient.TAG, String.format(Locale.getDefault(), "DeviceToken doInBackground called in `%s` Thread (%d)", Thread.currentThread().getName(), Thread.currentThread().getId()));

            if (token.getPackageName() != null) {
                // A token from the messaging-service subclass (the onNewToken path) passes only if
                // a token is already stored, it differs case-insensitively from that stored token,
                // and this is not a new install; any other package name is accepted.
                if (token.getPackageName().equalsIgnoreCase(ChabokFirebaseMessaging.class.getCanonicalName())) {
                    PushLogger.debug(AdpPushClient.TAG, "token received from Firebase.onNewToken() method");
                    SecureString storedToken = SecureString.fromString(client.getSharedPreferences().getString("deviceToken", null));
                    if (storedToken.decode() == null) {
                        PushLogger.info(AdpPushClient.TAG, "GOT current token ~> null, don't update installation");
                        result = false;
                        PushLogger.debug(AdpPushClient.TAG, "_tokenLock released");
                        return result;
                    }
                    if (storedToken.decode().equalsIgnoreCase(token.getSecureToken().decode())) {
                        PushLogger.info(AdpPushClient.TAG, "GOT same token, don't update installation");
                        result = false;
                        PushLogger.debug(AdpPushClient.TAG, "_tokenLock released");
                        return result;
                    }
                    if (client.isNewInstall) {
                        PushLogger.info(AdpPushClient.TAG, "this is a new install, so installation dropped!");
                        PushLogger.debug(AdpPushClient.TAG, "_tokenLock released");
                        return false;
                    }

                } else {
                    PushLogger.debug(AdpPushClient.TAG, "token received from Firebase.getInstanceId() method");
                }
            } else {
                PushLogger.debug(AdpPushClient.TAG, "token received from unknown callerId so ... we accept it!");
            }

            // A token without a value still returns true, so the installation is saved with the
            // fixed "---" token, error ERR and code 200.
            if (token == null || token.getSecureToken().decode() == null) {
                PushLogger.info(AdpPushClient.TAG, "token ~> null, now registering installation");
                listener.setToken(SecureString.fromString("---"));
                listener.setError("ERR");
                listener.setMessage("Token is null for unknown reason.", 200);
                PushLogger.debug(AdpPushClient.TAG, "_tokenLock released");
                return result;

            }

            // here we have new token
            listener.setToken(token.getSecureToken());

            // Exceptions while copying the error and message are printed and ignored, so the token
            // already set on the listener stands.
            try {
                if (token.getError() != null) {
                    listener.setError(token.getError());
                }

                if (token.getMessage() != null) {
                    listener.setMessage(token.getMessage(), token.getCode());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // SERVICE_NOT_AVAILABLE schedules a backoff retry; a silent token then stops here,
            // while a non-silent one still returns true and is saved with the error message.
            if ("SERVICE_NOT_AVAILABLE".equalsIgnoreCase(token.getMessage())) {
                PushLogger.error(AdpPushClient.TAG, "FCM:SERVICE_NOT_AVAILABLE ~> retryRegistrationBackoff...");

                client.retryGetTokenBackoff();
                if (token.isSilent()) {
                    return false;
                }
            } else if (token.isSilent()) {
                PushLogger.warn(AdpPushClient.TAG, "token force update!");
                client.updateDeviceToken(token);
                return false;
            }

            PushLogger.debug(AdpPushClient.TAG, "_tokenLock released");
        }
        return result;
    }
}
