/*
 * getSubscriptionTopics returns either an empty array or a pair of parallel arrays, topic names
 * first and QoS values second, and the task subscribes all of them in one call.
 */
package com.lorredex.push;

import android.os.AsyncTask;

/**
 * Subscribes the stored channels, this installation's own topic and, if enabled, the delivery
 * topic, when a resubscribe is needed.
 */
final class SubscribeAllTask extends AsyncTask<Object, Void, Object> {
    private PushServiceManager connection;

    SubscribeAllTask(PushServiceManager connection) {
        this.connection = connection;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        Object[] topics = connection.getSubscriptionTopics();
        if (topics.length == 0) {
            return null;
        }
        try {
            // Uses the static connection's client; the instance field only supplies the topics and
            // clears the flag.
            PushServiceManager.connection.mqttClient.subscribe((String[]) topics[0], (int[]) topics[1]);
            // Runs only after subscribe returns without throwing; on failure the resubscribe flag
            // is left as it was.
            connection.clearResubscribeNeeded();
        } catch (Exception e) {
            Logger.d(PushServiceManager.TAG, "Subscribe all error ", e);
        }
        return null;
    }
}
