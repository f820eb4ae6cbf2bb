/*
 * Turns Firebase data messages into ChabokNotification objects and shows system notifications for
 * them. onMessageReceived parses the data map and hands the notification and any payload to
 * InAppMessagePayloadTask on the thread that delivered the message. sendNotification, which
 * AdpPushClient.notifyNewMessage also calls, creates the channel on Android O and later, wraps
 * each action in a view intent, and posts the notification under a fresh id. onNewToken posts a
 * DeviceToken tagged with this class's name on the default EventBus, where AdpPushClient.onEvent
 * receives it.
 */
package com.lorredex.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorredex.push.notification.CollapsedNotificationBuilder;
import com.lorredex.push.notification.ExpandedNotificationBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

/**
 * Receives Firebase messages: data "title", "body", "channel" (the topic), "actions" (JSON) and, for
 * an in-app message, "payload" (the message's JSON), queued for the next start.
 */
public class ChabokFirebaseMessaging extends FirebaseMessagingService {
    static final String TAG = "ChabokFirebaseMessaging";
    private static final AtomicInteger notificationIds = new AtomicInteger();

    /**
     * Shows one notification with the collapsed and expanded views; a tap opens activityClass, or
     * the app when it is null.
     */
    static void sendNotification(Context context, Class activityClass, ChabokNotification notification) {
        // A notification without a channel uses the "default" channel.
        String channelId = notification.getChannel() == null ? "default" : notification.getChannel();
        // Notification channels exist only from API 26; below that, NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new NotificationChannelBuilder(channelId, context).setChannelName(channelId).buildNotificationChannel();
        }
        ArrayList<NotificationCompat.Action> actions = new ArrayList<NotificationCompat.Action>();
        JSONArray list = notification.getActions() == null ? new JSONArray() : notification.getActions();
        for (int i = 0; i < list.length(); i++) {
            JSONObject action = list.optJSONObject(i);
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(action.optString("uri")));
            // Request codes start at 1, so no action's PendingIntent shares code 0 with the
            // content intent set below.
            actions.add(new NotificationCompat.Action(0, action.optString("title"), PendingIntent.getActivity(context, i + 1, view, 0)));
        }
        // getLaunchIntentForPackage can return null; in that case no tap intent is set.
        Intent open = activityClass != null ? new Intent(context, activityClass)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Falls back to a system chat icon when the app declares no icon.
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getText())
                .setCustomContentView(new CollapsedNotificationBuilder(context).setTitle(notification.getTitle())
                        .setBody(notification.getText()).setActions(actions).build())
                .setCustomBigContentView(new ExpandedNotificationBuilder(context).setTitle(notification.getTitle())
                        .setBody(notification.getText()).setActions(actions).build())
                .setAutoCancel(true);
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, open, 0));
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(notificationIds.incrementAndGet(), builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        JSONArray actions = null;
        try {
            // A malformed actions string is only logged, and the notification still goes out
            // without actions.
            actions = data.get("actions") == null ? null : new JSONArray(data.get("actions"));
        } catch (JSONException e) {
            PushLogger.warn(TAG, "Ignoring actions that don't parse: " + e.getMessage());
        }
        ChabokNotification notification = new ChabokNotification(data.get("title"), data.get("body"), data.get("channel"), actions);
        // run() is called directly, so the work happens on the thread that delivered the message.
        new InAppMessagePayloadTask(data.get("payload"), this, data.get("channel"), this, null, notification).run();
    }

    /**
     * Posts the new token as coming from here, so DeviceTokenTask saves it only when it replaces a
     * stored one.
     */
    @Override
    public void onNewToken(String token) {
        DeviceToken deviceToken = new DeviceToken(SecureString.fromString(token));
        // The package name field carries this class's name to mark where the token came from.
        deviceToken.setPackageName(ChabokFirebaseMessaging.class.getCanonicalName());
        EventBus.getDefault().post(deviceToken);
    }
}
