package com.lorredex.push;

import android.os.AsyncTask;

final class UnsubscribeTask extends AsyncTask {

	private SecureString token;
	private Callback callback;
	private PushServiceManager connection;

	UnsubscribeTask(PushServiceManager connection, SecureString token, Callback callback) {
		this.connection = connection;
		this.token = token;
		this.callback = callback;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return unsubscribe();
	}

	@Override
	protected final void onPostExecute(Object obj) {
		// Success is reported here on the UI thread; failure was already reported from the
		// background thread.
		if ((boolean) obj)
			callback.onSuccess(true);
	}

	private Boolean unsubscribe() {
		try {
			PushServiceManager.connection.mqttClient.unsubscribe(token.decode());
			NotificationUtils.removeChannel(connection.context, connection.toStoredChannel(token.decode()));
			// A new token is requested only after unsubscribe returned without throwing.
			connection.generateToken();
		} catch (Exception e) {
			Logger.d(PushServiceManager.TAG, "Unsubscribe Error ", e);
			callback.onFailure(e);
			return false;
		}
		return true;
	}
}
