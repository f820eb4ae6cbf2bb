/*
 * Decodes the SecureString topic and subscribes it at QoS 1 on the static connection's client.
 * Only after that succeeds does it store the channel, in the form toStoredChannel gives, so a
 * failed subscribe leaves the stored set unchanged.
 */
package com.lorredex.push;

import android.os.AsyncTask;

/**
 * Subscribes a channel's topic and keeps the channel for later resubscribes. Success is reported
 * on the UI thread, failure from the background thread.
 */
final class SubscribeTokenTask extends AsyncTask<Object, Void, Object> {
    private PushServiceManager connection;
    private SecureString topic;
    private Callback<String> callback;

    SubscribeTokenTask(PushServiceManager connection, SecureString topic, boolean block, Callback<String> callback) {
        this.connection = connection;
        this.topic = topic;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        try {
            PushServiceManager.connection.mqttClient.subscribe(topic.decode(), 1);
            // An exception thrown while storing also lands in the catch and is reported through
            // onFailure.
            NotificationUtils.addChannel(connection.context, connection.toStoredChannel(topic.decode()));
        } catch (Exception e) {
            Logger.d(PushServiceManager.TAG, "Subscribe Error ", e);
            callback.onFailure(e);
            return false;
        }
        return true;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The topic is decoded again on the UI thread to supply the success value.
        if ((boolean) result)
            callback.onSuccess(topic.decode());
    }
}
