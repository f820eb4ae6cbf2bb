/*
 * Follows the screen state for the push connection. Screen off clears the screenOn flag and
 * cancels reconnects, screen on sets the flag and reconnects, and other actions are ignored.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenStateReceiver extends BroadcastReceiver {

	private PushServiceManager pushConnection;

	ScreenStateReceiver(PushServiceManager pushConnection) {
		this.pushConnection = pushConnection;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			Logger.i(PushServiceManager.TAG, "Screen Off");
			// The flag is static, so every PushServiceManager instance shares it.
			PushServiceManager.screenOn = false;
			pushConnection.cancelReconnect();
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			Logger.i(PushServiceManager.TAG, "Screen On");
			PushServiceManager.screenOn = true;
			pushConnection.reconnect();
		}
	}
}
