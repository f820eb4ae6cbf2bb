/*
 * Runs a single QoS 1 subscribe off the UI thread. The Boolean result from doInBackground decides
 * in onPostExecute whether onSuccess fires, so the callback gets exactly one call.
 */
package com.lorredex.push;

import android.os.AsyncTask;

/**
 * Subscribes an event path. Success is reported on the UI thread, failure from the background
 * thread.
 */
final class SubscribeTask extends AsyncTask<Object, Void, Object> {
    private String event;
    private Callback<String> callback;

    SubscribeTask(PushServiceManager connection, String event, boolean local, Callback<String> callback) {
        this.event = event;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        try {
            PushServiceManager.connection.mqttClient.subscribe(event, 1);
        } catch (Exception e) {
            Logger.d(PushServiceManager.TAG, "Subscribe event Error ", e);
            callback.onFailure(e);
            // Returning false makes onPostExecute skip onSuccess, because onFailure has already
            // been called.
            return false;
        }
        return true;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The Object is the Boolean returned by doInBackground, unboxed by the cast.
        if ((boolean) result)
            callback.onSuccess(event);
    }
}
