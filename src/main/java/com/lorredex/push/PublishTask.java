package com.lorredex.push;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Publishes one message off the main thread. Success and failure are both reported from
 * onPostExecute on the UI thread.
 */
final class PublishTask extends AsyncTask<Object, Void, Object> {
    private Callback callback;
    private boolean atMostOnce;
    private SecureString message;
    private boolean retained;
    private String topic;
    private Exception error;

    PublishTask(PushServiceManager serviceManager, String topic, SecureString message, boolean atMostOnce, boolean retained, Callback callback) {
        this.topic = topic;
        this.message = message;
        this.atMostOnce = atMostOnce;
        this.retained = retained;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return publishMessage();
    }

    @Override
    protected final void onPostExecute(Object published) {
        // A false result means publishMessage caught an error, which is reported here.
        if ((Boolean) published) {
            this.callback.onSuccess(true);
        } else {
            this.callback.onFailure(this.error);
        }
    }

    private Boolean publishMessage() {
        try {
            Log.d(PushServiceManager.TAG, "Publishing on topic " + this.topic + ": " + this.message.decode().getBytes("UTF-8"));
            // QoS 0 for at-most-once delivery, otherwise QoS 1
            PushServiceManager.connection.mqttClient.publish(this.topic, this.message.decode().getBytes("UTF-8"), this.atMostOnce ? 0 : 1, this.retained);
            return true;
        } catch (Exception e) {
            PushLogger.log(PushServiceManager.TAG, "Couldn't Publish Message ", e);
            this.error = e;
            return false;
        }
    }
}
