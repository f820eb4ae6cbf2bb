/*
 * Builds an Android notification channel from a few settings and registers it, and also holds
 * static helpers that turn Java values into JSON-compatible values and JSON objects back into
 * maps. The setters return the builder so calls can chain, and buildNotificationChannel reads the
 * fields once, at the moment it is called. The sound defaults to the system notification ringtone,
 * can point at a raw resource, or can be turned off; lights are enabled only when a color was set.
 */
package com.lorredex.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a NotificationChannel and registers it with the NotificationManager.
 *
 * @see NotificationChannel
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class NotificationChannelBuilder {


    private String channelId;
    private String channelName;
    @SuppressWarnings("FieldCanBeLocal")
    private int importance;
    private String soundName;
    /**
     * -1 means no color was set and the lights stay off, so passing -1 to setLightColor leaves
     * them disabled.
     */
    private int lightColor;
    private Context context;

    /**
     * The public constructor runs this first, so importance starts at IMPORTANCE_HIGH and the
     * light color at -1.
     */
    private NotificationChannelBuilder() {
        this.lightColor = -1;
        this.importance = NotificationManager.IMPORTANCE_HIGH;
    }

    /**
     * The channel name is not set here; setChannelName must be called with a non-empty name before
     * building, or the substring call throws.
     */
    public NotificationChannelBuilder(String channelId, Context context) {
        this();
        this.context = context;
        this.channelId = channelId;
    }

    public final NotificationChannelBuilder setSoundName(String soundName) {
        this.soundName = soundName;
        return this;
    }

    public final NotificationChannelBuilder setLightColor(int lightColor) {
        this.lightColor = lightColor;
        return this;
    }

    public final NotificationChannelBuilder setImportance(int importance) {
        this.importance = importance;
        return this;
    }

    public final NotificationChannelBuilder setChannelName(String channelName) {
        this.channelName = channelName;
        return this;
    }

    @Nullable
    public final NotificationChannel buildNotificationChannel() {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The first letter of the name is upper-cased, so "news" becomes "News"; the id is
            // used unchanged.
            NotificationChannel channel = new NotificationChannel(channelId, channelName.substring(0, 1).toUpperCase() + channelName.substring(1), importance);

            Uri defaultSoundUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);

            AudioAttributes audioAttributes = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
                attrBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                audioAttributes = attrBuilder.build();
            }
            if (soundName != null && NotificationUtils.resourceExists(soundName, "raw", context)) {
                defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);
            }

            if (audioAttributes != null) {
                // A sound name of "null" or "nil" turns the channel sound off, even when a
                // resource with that name exists.
                if (soundName != null && (soundName.contentEquals("null") || soundName.contentEquals("nil"))) {
                    channel.setSound(null, null);
                } else {
                    channel.setSound(defaultSoundUri, audioAttributes);
                }
            }
            if (lightColor != -1) {
                channel.enableLights(true);
                channel.setLightColor(lightColor);
            }

            // Without a NotificationManager the channel is still returned but not registered.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            return channel;
        } else {
            PushLogger.debug("AdpPushLibrary", "Couldn't create notification channel, because is require api level " + Build.VERSION_CODES.O);
        }
        return null;
    }

    /**
     * Recursively converts a value to a type JSONObject accepts: null and JSONObject.NULL become
     * NULL, maps become JSONObjects keyed by String.valueOf, and iterables and arrays become
     * JSONArrays. Finite numbers, booleans, strings and JSON values pass through, and anything
     * else becomes its toString(). Example: a map {1=[true, 2.5]} becomes {"1":[true,2.5]}.
     */
    public static Object toJsonCompatible(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            Map<?, ?> valueMap = (Map<?, ?>) value;
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : valueMap.entrySet()) {
                Object key = entry.getKey();
                json.put(String.valueOf(key), toJsonCompatible(entry.getValue()));
            }
            return json;
        }
        if (value instanceof Iterable) {
            Iterable<?> valueIterable = (Iterable<?>) value;
            JSONArray json = new JSONArray();
            for (Object obj : valueIterable) {
                json.put(toJsonCompatible(obj));
            }
            return json;
        }
        // Primitive arrays are read through reflection, so int[] {1, 2} becomes [1,2].
        if (value.getClass().isArray()) {
            JSONArray json = new JSONArray();
            int arraySize = Array.getLength(value);
            for (int i = 0; i < arraySize; i++) {
                json.put(toJsonCompatible(Array.get(value, i)));
            }
            return json;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            // An infinite or NaN number throws JSONException, even when nested, which aborts the
            // whole conversion.
            if (Double.isInfinite(number) || Double.isNaN(number)) {
                throw new JSONException("Numbers cannot be infinite or NaN.");
            }
            return value;
        }
        if (value instanceof JSONObject
                || value instanceof JSONArray
                || value instanceof java.lang.Boolean
                || value instanceof java.lang.String) {
            return value;
        } else {
            return value.toString();
        }
    }

    /**
     * Reverses toJsonCompatible for objects: null input gives null, nested JSONObjects and
     * JSONArrays become maps and lists through toJavaValue, and JSONObject.NULL becomes null.
     */
    public static Map<String, Object> toMap(JSONObject object) {
        if (object == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        if (object != null) {
            @SuppressWarnings("unchecked")
                    Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toJavaValue(object.opt(key)));
            }
        }
        return map;
    }

    /**
     * JSONArray elements keep their order in the list; numbers, strings and other plain values are
     * returned as they are.
     */
    private static Object toJavaValue(Object value) {
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (array == null) {
                return null;
            }
            List<Object> list = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    list.add(toJavaValue(array.opt(i)));
                }
            }
            return list;
        } else {
            return value;
        }
    }
}
