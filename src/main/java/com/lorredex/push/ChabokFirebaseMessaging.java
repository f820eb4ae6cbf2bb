package com.lorredex.push;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.greenrobot.event.EventBus;

public class ChabokFirebaseMessaging extends FirebaseMessagingService {
    static final String TAG = "ChabokFirebaseMessaging";

    static void sendNotification(Context context, Class activityClass, ChabokNotification notification) {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Posts the new token as coming from here, so DeviceTokenTask saves it only when it replaces a
     * stored one.
     */
    @Override
    public void onNewToken(String token) {
        DeviceToken deviceToken = new DeviceToken(SecureString.fromString(token));
        deviceToken.setPackageName(ChabokFirebaseMessaging.class.getCanonicalName());
        EventBus.getDefault().post(deviceToken);
    }
}
