/*
 * Defers a publish until CONNECTED. It then publishes the stored message raw to the topic unless
 * the fallback manager reports the message delivered, and afterwards unregisters from the
 * connection's state machine.
 */
package com.lorredex.push;

public final class ConnectedPublishAction {

	private PushServiceManager connection;
	private SecureString message;
	private Callback callback;
	private String topic;
	private boolean retain;
	private boolean persist;

	ConnectedPublishAction(PushServiceManager connection, SecureString message, String topic, boolean retain, boolean persist, Callback callback) {
		this.connection = connection;
		this.message = message;
		this.topic = topic;
		this.retain = retain;
		this.persist = persist;
		this.callback = callback;
	}

	public final void onEvent(ConnectionStatus status) {
		if (status == ConnectionStatus.CONNECTED) {
			try {
				PublishFallbackManager.getInstance();
				if (PublishFallbackManager.isDelivered(message)) {
					Logger.d(Logger.TAG, "-- Ignore publishing delivered events..... by fallback request for fallback publish.  topic = " + topic);
					// An already-delivered message is not published, and the callback is not
					// called.
					connection.stateMachine.unregister(this);
					return;
				}
				connection.publishRaw(topic, message, retain, persist, callback);
			} catch (Exception e) {
				e.printStackTrace();
				// The error goes to the callback, and the action still unregisters below, so this
				// listener does not try the publish again.
				callback.onFailure(e);
			}
			connection.stateMachine.unregister(this);
		}
	}
}
