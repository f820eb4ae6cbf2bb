/*
 * Runs the library end to end in a host app. It picks the environment from -Denv, passing null
 * when it is empty. It registers the Outcome listener on the client's event bus before login, so
 * the registration result is not missed. It then drives the host until the connection is CONNECTED
 * or 20 seconds pass, and prints the installation, registration and connection state.
 */
package com.lorredex.push.example;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.AndroidHost;
import com.lorredex.push.ChabokCommunicateStatus;
import com.lorredex.push.ConnectionStatus;
import com.lorredex.push.PushServiceManager;
import com.lorredex.push.config.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library in a host app, under Robolectric: start, sign in, then the registration's outcome and
 * the connection status. Run it as the README says (-Duser=NAME, -Denv=SANDBOX or PRODUCTION).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    public static final class Outcome {
        /**
         * Volatile because onEvent writes it and run reads it, possibly on different threads.
         */
        public volatile ChabokCommunicateStatus status;

        public void onEvent(ChabokCommunicateStatus status) {
            this.status = status;
        }
    }

    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        String env = System.getProperty("env", "");
        AdpPushClient client = AdpPushClient.init(AndroidHost.app(), env.isEmpty() ? null : Environment.valueOf(env));
        Outcome outcome = new Outcome();
        client.eventBus.register(outcome);
        client.login(System.getProperty("user", "alice"));
        host.runUntil(() -> PushServiceManager.getConnectionStatus() == ConnectionStatus.CONNECTED, 20000);
        System.out.println("installation " + client.getInstallationId() + " of " + client.getConfig().getEnvironmentName());
        System.out.println("registration: " + outcome.status);
        System.out.println("connection: " + PushServiceManager.getConnectionStatus());
    }
}
