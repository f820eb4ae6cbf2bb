package com.lorredex.push;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class InAppMessagePayloadTask implements Runnable {
    private String inAppId;
    private Context context;
    private Class notificationClass;
    private ChabokNotification notification;
    private String payload;
    private Context context2;

    /**
     * The first Context is stored as context2 and used for preferences. The second is stored as
     * context and used for the notification.
     */
    InAppMessagePayloadTask(String str, Context context, String str2, Context context2, Class cls, ChabokNotification chabokNotification) {
        this.payload = str;
        this.context2 = context;
        this.inAppId = str2;
        this.context = context2;
        this.notificationClass = cls;
        this.notification = chabokNotification;
    }

    @Override
    public final void run() {
        // A null payload skips queueing only. The notification below is always sent.
        if (this.payload != null) {
            PushLogger.logInfo(ChabokFirebaseMessaging.TAG, "We have push payload... handle as a new chabok in-app message!!");
            Set stringSet = NotificationUtils.getPreferences(context2).getStringSet("pendingInAppMsgs", null);
            if (stringSet == null) {
                stringSet = new HashSet();
            } else {
                // A copy: if the set getStringSet returned were changed, the write below would see
                // no change and skip the disk.
                stringSet = new HashSet(stringSet);
            }
            // The id and payload are joined by a fixed separator. Because this is a set, an
            // identical id and payload pair is stored only once.
            stringSet.add(this.inAppId + "_BAHDRPA_" + this.payload);
            // A new HashSet is written instead of the instance that getStringSet returned.
            NotificationUtils.getPreferences(this.context2).edit().putStringSet("pendingInAppMsgs", new HashSet(Arrays.asList(stringSet.toArray(new String[stringSet.size()])))).apply();
        }
        ChabokFirebaseMessaging.sendNotification(this.context, this.notificationClass, this.notification);
    }
}
