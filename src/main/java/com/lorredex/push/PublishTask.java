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

    PublishTask(PushServiceManager serviceManager, String str, SecureString secureString, boolean z, boolean z2, Callback callback) {
        this.topic = str;
        this.message = secureString;
        this.atMostOnce = z;
        this.retained = z2;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object... objArr) {
        return publishMessage();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        // A false result means publishMessage caught an error, which is reported here.
        if (((Boolean) obj).booleanValue()) {
            this.callback.onSuccess(Boolean.valueOf(true));
        } else {
            this.callback.onFailure(this.error);
        }
    }

    private Boolean publishMessage() {
        try {
            Log.d(PushServiceManager.TAG, "Publishing on topic " + this.topic + ": " + this.message.decode().getBytes("UTF-8"));
            // QoS 0 for at-most-once delivery, otherwise QoS 1
            PushServiceManager.connection.mqttClient.publish(this.topic, this.message.decode().getBytes("UTF-8"), this.atMostOnce ? 0 : 1, this.retained);
            return Boolean.valueOf(true);
        } catch (Exception e) {
            PushLogger.log(PushServiceManager.TAG, "Couldn't Publish Message ", e);
            this.error = e;
            return Boolean.valueOf(false);
        }
    }
}
