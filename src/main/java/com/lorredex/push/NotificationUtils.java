/*
 * Reads and writes the library's settings in a single private preferences file, and offers small
 * helpers for connectivity, text direction, pixel sizes and notification action buttons. The
 * getters return null or a default when a key was never written. Channel changes go read, copy,
 * modify, write through getChannels.
 */
package com.lorredex.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * The library's stored state (one preferences file) and the helpers the notification builders use.
 */
public final class NotificationUtils {
    private NotificationUtils() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.lorredex.push", Context.MODE_PRIVATE);
    }

    static String getAppId(Context context) {
        return getPreferences(context).getString("appId", null);
    }

    static SecureString getUserId(Context context) {
        // The stored value, or null when unset, is passed straight to SecureString.fromString.
        return SecureString.fromString(getPreferences(context).getString("userId", null));
    }

    static String getClientId(Context context) {
        return getPreferences(context).getString("clientId", null);
    }

    static String getPassword(Context context) {
        return getPreferences(context).getString("password", null);
    }

    /**
     * The subscribed channels: "public/name" for a public one, the bare name for the user's own.
     */
    static Set<String> getChannels(Context context) {
        // A copy is returned because the set that SharedPreferences hands back must not be
        // modified; callers may change this copy freely.
        return new HashSet<String>(getPreferences(context).getStringSet("channels", new HashSet<String>()));
    }

    /**
     * synchronized makes the read-add-write atomic against removeChannel within this process, so
     * two concurrent updates cannot overwrite each other's change; apply then writes to disk
     * asynchronously.
     */
    static synchronized void addChannel(Context context, String channel) {
        Set<String> channels = getChannels(context);
        channels.add(channel);
        getPreferences(context).edit().putStringSet("channels", channels).apply();
    }

    /**
     * Same lock and read-modify-write as addChannel; removing a channel that is absent just
     * rewrites the unchanged set.
     */
    static synchronized void removeChannel(Context context, String channel) {
        Set<String> channels = getChannels(context);
        channels.remove(channel);
        getPreferences(context).edit().putStringSet("channels", channels).apply();
    }

    static boolean isResubscribeNeeded(Context context) {
        // The default is true, so with nothing stored a resubscribe counts as needed until
        // something stores false.
        return getPreferences(context).getBoolean("resubscribeNeeded", true);
    }

    static void setResubscribeNeeded(Context context, boolean needed) {
        getPreferences(context).edit().putBoolean("resubscribeNeeded", needed).apply();
    }

    static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when the service is unavailable or no network is active, and callers must
        // handle both cases.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    static boolean isOnMobileData(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Returns false when there is no network or another type such as Wi-Fi is active.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * True when the first character with a strong direction is right-to-left.
     */
    public static boolean isRtl(String text) {
        // Weak and neutral characters such as digits, spaces and punctuation are skipped; for "12
        // " followed by a Hebrew word, the loop passes '1', '2' and the space, then returns true
        // at the first Hebrew letter.
        for (int i = 0; i < text.length(); i++) {
            byte direction = Character.getDirectionality(text.charAt(i));
            if (direction == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                return false;
            }
            if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                return true;
            }
        }
        // Empty text, or text with no strong character at all, counts as left-to-right.
        return false;
    }

    public static int dpToPx(int dp, Context context) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
        // 0.5 = 5 px instead of a truncated 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    static boolean resourceExists(String name, String type, Context context) {
        // getIdentifier returns 0 when no resource of that name and type exists in the app's
        // package.
        return context.getResources().getIdentifier(name, type, context.getPackageName()) != 0;
    }

    /**
     * A button with the action's title that fires its intent; a tint other than -1 colours the
     * title.
     */
    public static RemoteViews createActionButton(NotificationCompat.Action action, int tint, Context context) {
        RemoteViews button = new RemoteViews(context.getPackageName(), R.layout.notification_action);
        button.setTextViewText(R.id.action_text, action.title);
        // A tint of -1 leaves the layout's own text colour in place.
        if (tint != -1) {
            button.setTextColor(R.id.action_text, tint);
        }
        // Without an intent the button still shows the title but does nothing when tapped.
        if (action.actionIntent != null) {
            button.setOnClickPendingIntent(R.id.action_container, action.actionIntent);
        }
        return button;
    }
}
