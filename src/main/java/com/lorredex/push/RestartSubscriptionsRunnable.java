/*
 * Marks a resubscribe as needed before asking the manager to subscribe, so the flag is already set
 * whatever that call does.
 */
package com.lorredex.push;

final class RestartSubscriptionsRunnable implements Runnable {
    private PushServiceManager connection;

    RestartSubscriptionsRunnable(PushServiceManager connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        NotificationUtils.setResubscribeNeeded(connection.context, true);
        connection.subscribePending();
    }
}
