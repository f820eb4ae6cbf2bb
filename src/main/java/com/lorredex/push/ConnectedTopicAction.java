package com.lorredex.push;

public final class ConnectedTopicAction {

	private Callback callback;
	private String topic;
	private boolean retain;
	private PushServiceManager connection;

	ConnectedTopicAction(PushServiceManager connection, String topic, boolean retain, Callback callback) {
		this.connection = connection;
		this.topic = topic;
		this.retain = retain;
		this.callback = callback;
	}

	public final void onEvent(ConnectionStatus status) {
		// Subscribes only on CONNECTED, then unregisters itself from the bus; other statuses do
		// nothing.
		if (status == ConnectionStatus.CONNECTED) {
			connection.subscribe(topic, retain, callback);
			connection.stateMachine.unregister(this);
		}
	}
}
