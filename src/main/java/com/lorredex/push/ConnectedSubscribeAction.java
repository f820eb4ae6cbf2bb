package com.lorredex.push;

public final class ConnectedSubscribeAction {

	private Callback callback;
	private String topic;
	private String eventName;
	private boolean retain;
	private PushServiceManager connection;

	ConnectedSubscribeAction(PushServiceManager connection, String topic, String eventName, boolean retain, Callback callback) {
		this.connection = connection;
		this.topic = topic;
		this.eventName = eventName;
		this.retain = retain;
		this.callback = callback;
	}

	public final void onEvent(ConnectionStatus status) {
		// Subscribes the topic to the event only on CONNECTED, then unregisters itself
		// from the bus. Other statuses do nothing.
		if (status == ConnectionStatus.CONNECTED) {
			connection.subscribeEvent(topic, eventName, retain, callback);
			connection.stateMachine.unregister(this);
		}
	}
}
