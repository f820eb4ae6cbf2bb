/*
 * Turns a Firebase instance-ID task into a DeviceToken posted on the default EventBus. A failed
 * task gives an error token with code 201 and the exception message. A successful task with no
 * result gives code 200, and otherwise the real token is wrapped. Each token gets this client's
 * class name and is silent when notifiable is false.
 */
package com.lorredex.push;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

import de.greenrobot.event.EventBus;

final class TokenCompleteListener implements OnCompleteListener<InstanceIdResult> {

	private boolean notifiable;

	TokenCompleteListener(AdpPushClient client, boolean notifiable) {
		this.notifiable = notifiable;
	}

	@Override
	public void onComplete(@NonNull Task<InstanceIdResult> task) {
		if (!task.isSuccessful()) {
			// A failure without an exception leaves the message as "".
			String message = (task.getException() != null) ? task.getException().getMessage() : "";
			DeviceToken token = new DeviceToken(SecureString.fromString("---"), message, 201);
			token.setPackageName(AdpPushClient.class.getCanonicalName());
			token.setSilent(!notifiable);
			EventBus.getDefault().post(token);
			Logger.d(AdpPushClient.TAG, "ERROR DeviceToken ", task.getException());
		} else {
			if (task.getResult() == null) {
				DeviceToken errorToken = new DeviceToken(SecureString.fromString("---"), "Token is null for unknown reason.", 200);
				errorToken.setPackageName(AdpPushClient.class.getCanonicalName());
				errorToken.setSilent(!notifiable);
				EventBus.getDefault().post(errorToken);
			} else {
				SecureString secureToken = SecureString.fromString(task.getResult().getToken());
				DeviceToken token = new DeviceToken(secureToken);
				token.setPackageName(AdpPushClient.class.getCanonicalName());
				token.setSilent(!notifiable);
				EventBus.getDefault().post(token);
				// SecureString's toString keeps the token out of this log unless logging is
				// verbose.
				Logger.d(AdpPushClient.TAG, "DeviceToken task is successful ~> " + secureToken);
			}
		}
	}

}
