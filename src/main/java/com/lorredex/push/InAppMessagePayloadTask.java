/*
 * Runs after a push is received. When a payload is present, it appends an entry built from the
 * in-app id and the payload to the pendingInAppMsgs string set in preferences. In every case it
 * then shows the notification through ChabokFirebaseMessaging.sendNotification. Preferences and
 * the notification use separate Contexts.
 */
package com.lorredex.push;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

final class InAppMessagePayloadTask implements Runnable {
    private String inAppId;
    private Context notificationContext;
    private Class notificationClass;
    private ChabokNotification notification;
    private String payload;
    private Context preferencesContext;

    /**
     * The first Context is used for the preferences, the second for the notification.
     */
    InAppMessagePayloadTask(String payload, Context preferencesContext, String inAppId, Context notificationContext, Class notificationClass, ChabokNotification notification) {
        this.payload = payload;
        this.preferencesContext = preferencesContext;
        this.inAppId = inAppId;
        this.notificationContext = notificationContext;
        this.notificationClass = notificationClass;
        this.notification = notification;
    }

    @Override
    public final void run() {
        if (this.payload != null) {
            PushLogger.logInfo(ChabokFirebaseMessaging.TAG, "We have push payload... handle as a new chabok in-app message!!");
            Set stringSet = NotificationUtils.getPreferences(preferencesContext).getStringSet("pendingInAppMsgs", null);
            if (stringSet == null) {
                stringSet = new HashSet();
            } else {
                // A copy: if the set getStringSet returned were changed, the write below would see
                // no change and skip the disk.
                stringSet = new HashSet(stringSet);
            }
            // Id and payload are joined with a fixed separator. For example, id "42" and payload
            // "{}" give "42_BAHDRPA_{}". A Set keeps only one copy of an identical entry.
            stringSet.add(this.inAppId + "_BAHDRPA_" + this.payload);
            // apply() commits to memory at once and writes to disk asynchronously.
            NotificationUtils.getPreferences(this.preferencesContext).edit().putStringSet("pendingInAppMsgs", stringSet).apply();
        }
        // This runs even with a null payload, so the notification is shown whether or not an
        // in-app entry was stored.
        ChabokFirebaseMessaging.sendNotification(this.notificationContext, this.notificationClass, this.notification);
    }
}
