/*
 * Reads the Play install referrer and hands its string and two timestamps to an
 * InstallReferrerCallback. Construction schedules a ConnectTimerTask for this reader on a Timer.
 * connect reuses or builds an InstallReferrerClient and starts a connection with this object as
 * listener. The setup response code decides between reading the referrer, retrying through
 * scheduleRetry, or giving up by disconnecting and cancelling the timer. Retries, including those
 * after a lost service connection, run 3000 ms later and are capped at two.
 */
package com.lorredex.push;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

final class InstallReferrerReader implements InstallReferrerStateListener {
    private final Context context;
    private InstallReferrerClient installReferrerClient;
    private final InstallReferrerCallback listener;
    /**
     * Set only after the referrer reaches the listener. connect and scheduleRetry check it so that
     * no further connection is attempted.
     */
    private final AtomicBoolean referrerRead;
    /**
     * Counts the retries scheduled so far. scheduleRetry lets it reach 2, so at most two retries
     * follow the first attempt.
     */
    private int retryCount;
    private Timer timer = new Timer();

    public InstallReferrerReader(Context context, InstallReferrerCallback installReferrerCallback) {
        this.context = context;
        this.listener = installReferrerCallback;
        this.referrerRead = new AtomicBoolean(false);
        // Delay 0 starts the first attempt at once on the timer's background thread rather than on
        // the caller's thread.
        this.timer.schedule(new ConnectTimerTask(this), 0);
        this.retryCount = 0;
    }

    public final void connect() {
        if (this.installReferrerClient != null) {
            try {
                // An existing client only gets startConnection invoked by reflection with no
                // arguments. If that call throws, control falls through to disconnect and then
                // builds a fresh client.
                ReflectionHelper.invokeMethod(this.installReferrerClient, "startConnection", null, new Object[0]);
                return;
            } catch (Exception e) {
                PushLogger.log(PushLogger.TAG, "Call to Play startConnection error: " + e.getMessage(), e);
            }
        }
        disconnect();
        // Once the referrer has been read, no new client is built.
        if (this.referrerRead.get()) {
            PushLogger.log(PushLogger.TAG, "Install referrer has already been read");
        } else if (this.context != null) {
            try {
                this.installReferrerClient = InstallReferrerClient.newBuilder(this.context).build();
                this.installReferrerClient.startConnection(this);
            } catch (Exception e) {
                PushLogger.log(PushLogger.TAG, "startConnection error (" + e.getMessage() + ") thrown by (" + e.getClass().getCanonicalName() + ")", e);
            }
        }
    }

    private void disconnect() {
        if (this.installReferrerClient != null) {
            try {
                ReflectionHelper.invokeMethod(this.installReferrerClient, "endConnection", null, new Object[0]);
                PushLogger.log(PushLogger.TAG, "Install Referrer API connection closed");
            } catch (Exception e) {
                PushLogger.log(PushLogger.TAG, "closeReferrerClient error " + e.getMessage() + "thrown by " + e.getClass().getCanonicalName());
            }
            // The field is cleared even when endConnection threw, so the next connect builds a new
            // client.
            this.installReferrerClient = null;
        }
    }

    @Override
    public final void onInstallReferrerSetupFinished(int responseCode) {
        // Defaults to true, so the retriable cases (service disconnected, service unavailable,
        // developer error, and a RemoteException while reading) only need to log.
        boolean retry = true;
        switch (responseCode) {
            case InstallReferrerResponse.SERVICE_DISCONNECTED:
                PushLogger.log(PushLogger.TAG, "Play Store service is not connected now. Retrying ...");
                break;
            case InstallReferrerResponse.OK:
                try {
                    if (installReferrerClient == null) {
                        installReferrerClient = InstallReferrerClient.newBuilder(context).build();
                    }
                    ReferrerDetails details = installReferrerClient.getInstallReferrer();
                    listener.onInstallReferrer(details.getInstallReferrer(), details.getReferrerClickTimestampSeconds(), details.getInstallBeginTimestampSeconds());
                    // The flag is set only after the listener returns. If getInstallReferrer or
                    // the listener throws, it stays false.
                    referrerRead.set(true);
                    PushLogger.log(PushLogger.TAG, "Install Referrer read successfully. Closing connection");
                    retry = false;
                } catch (RemoteException e) {
                    PushLogger.log(PushLogger.TAG, "Couldn't get install referrer from client (" + e.getMessage() + "). Retrying...", e);
                } catch (Exception e) {
                    PushLogger.log(PushLogger.TAG, "Install referrer client is null for unknown reason.", e);
                    retry = false;
                }
                break;
            case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                PushLogger.log(PushLogger.TAG, "Could not initiate connection to the Install Referrer service. Retrying...");
                break;
            case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                PushLogger.log(PushLogger.TAG, "Install Referrer API not supported by the installed Play Store app. Closing connection");
                retry = false;
                break;
            case InstallReferrerResponse.DEVELOPER_ERROR:
                PushLogger.log(PushLogger.TAG, "Install Referrer API general errors caused by incorrect usage. Retrying...");
                break;
            default:
                PushLogger.log(PushLogger.TAG, "Unexpected response code of install referrer response: " + responseCode + ". Closing connection");
                retry = false;
                break;
        }

        if (retry) {
            scheduleRetry();
        } else {
            disconnect();
            // No retry follows, so the timer's thread is ended.
            timer.cancel();
        }
    }

    @Override
    public final void onInstallReferrerServiceDisconnected() {
        PushLogger.log(PushLogger.TAG, "Connection to install referrer service was lost. Retrying ...");
        // Uses the same counter as the failed setup codes, so lost connections and failed setups
        // share the limit of two.
        scheduleRetry();
    }

    private void scheduleRetry() {
        // A retry request after a successful read only closes the client.
        if (this.referrerRead.get()) {
            PushLogger.log(PushLogger.TAG, "Install referrer has already been read");
            disconnect();
        } else if (this.retryCount + 1 > 2) {
            PushLogger.log(PushLogger.TAG, "Limit number of retry of 2 for install referrer surpassed");
            timer.cancel();
        } else {
            this.retryCount++;
            PushLogger.log(PushLogger.TAG, "Retry number " + this.retryCount + " to connect to install referrer API");
            // Each retry is a new ConnectTimerTask run 3000 ms later on the same timer.
            this.timer.schedule(new ConnectTimerTask(this), 3000);
        }
    }
}
