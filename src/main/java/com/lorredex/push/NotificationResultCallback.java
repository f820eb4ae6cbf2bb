/*
 * On success, reads the result as a click flag and posts a createNotificationEvent for the client
 * on eventClient's bus; failures are ignored.
 */
package com.lorredex.push;

final class NotificationResultCallback implements Callback {

	private AdpPushClient eventClient, client;
	private GcmMessage message;

	NotificationResultCallback(AdpPushClient eventClient, AdpPushClient client, GcmMessage message) {
		this.eventClient = eventClient;
		this.client = client;
		this.message = message;
	}

	@Override
	public void onSuccess(Object clicked) {
		// A non-Boolean result throws ClassCastException here, and a null one throws
		// NullPointerException when unboxed.
		boolean isClicked = (boolean) clicked;
		eventClient.eventBus.post(new createNotificationEvent(client, null, true, isClicked));
	}

	@Override
	public void onFailure(Throwable e) {
		
	}

}
