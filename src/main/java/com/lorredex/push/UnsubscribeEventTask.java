/*
 * The unsubscribe counterpart of SubscribeTask: one unsubscribe of the event path on the static
 * connection's client, with a Boolean result deciding which callback runs.
 */
package com.lorredex.push;

import android.os.AsyncTask;

/**
 * Unsubscribes an event path. Success is reported on the UI thread, failure from the background
 * thread.
 */
final class UnsubscribeEventTask extends AsyncTask<Object, Void, Object> {
    private String event;
    private Callback<String> callback;

    UnsubscribeEventTask(PushServiceManager connection, String event, Callback<String> callback) {
        this.event = event;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        try {
            PushServiceManager.connection.mqttClient.unsubscribe(event);
        } catch (Exception e) {
            Logger.d(PushServiceManager.TAG, "Unsubscribe event Error ", e);
            callback.onFailure(e);
            // Returning false stops onPostExecute from also calling onSuccess after onFailure has
            // run.
            return false;
        }
        return true;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Runs on the UI thread with the Boolean returned from doInBackground.
        if ((boolean) result)
            callback.onSuccess(event);
    }
}
