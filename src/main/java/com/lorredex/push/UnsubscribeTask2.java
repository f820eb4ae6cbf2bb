package com.lorredex.push;

import android.os.AsyncTask;

/**
 * Unsubscribes an event path. Success is reported on the UI thread, failure from the background
 * thread.
 */
final class UnsubscribeTask2 extends AsyncTask<Object, Void, Object> {
    private String event;
    private Callback<String> callback;

    UnsubscribeTask2(PushServiceManager connection, String event, Callback<String> callback) {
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
            return false;
        }
        return true;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        if ((boolean) obj)
            callback.onSuccess(event);
    }
}
