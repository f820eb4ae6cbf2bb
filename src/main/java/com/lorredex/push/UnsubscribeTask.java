/*
 * On a background thread, unsubscribes the topic through the shared MQTT client, removes that
 * topic's stored notification channel and generates a token. The boolean result is then delivered
 * on the UI thread.
 */
package com.lorredex.push;

import android.os.AsyncTask;

final class UnsubscribeTask extends AsyncTask {

	private SecureString topic;
	private Callback callback;
	private PushServiceManager connection;

	UnsubscribeTask(PushServiceManager connection, SecureString topic, Callback callback) {
		this.connection = connection;
		this.topic = topic;
		this.callback = callback;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return unsubscribe();
	}

	@Override
	protected final void onPostExecute(Object result) {
		// Only success is reported here; any failure was already passed to the callback from
		// doInBackground, off the main thread.
		if ((boolean) result)
			callback.onSuccess(true);
	}

	private Boolean unsubscribe() {
		try {
			PushServiceManager.connection.mqttClient.unsubscribe(topic.decode());
			NotificationUtils.removeChannel(connection.context, connection.toStoredChannel(topic.decode()));
			connection.generateToken();
		} catch (Exception e) {
			Logger.d(PushServiceManager.TAG, "Unsubscribe Error ", e);
			callback.onFailure(e);
			return false;
		}
		return true;
	}
}
