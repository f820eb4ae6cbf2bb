/*
 * Keeps a persistent queue of event JSON objects in SharedPreferences, encrypted with StringCipher
 * as a single JSON array under CHK_EVENT_PAYLOADS, together with a CHK_HAS_DATA flag and a
 * separate influence object. Sending works in three steps: takeDirtyEvents returns the entries not
 * in flight and marks every entry in flight for 60 seconds, clearDirtyEvents drops the entries
 * still in flight, and clearDirtyFlags returns them all to the queue. All state is static and
 * every method goes through AdpPushClient.get(), so the client must exist before any call.
 * pendingKeys and flushRequested live only in memory.
 */
package com.lorredex.push;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventPayloadStorage {
    /**
     * In-memory copy of CHK_HAS_DATA; refreshHasData reloads it and falls back to the current
     * value when nothing is stored.
     */
    private static boolean hasData;
    private static boolean flushRequested;

    static boolean refreshHasData() {
        return hasData = AdpPushClient.get().getSharedPreferences().getBoolean("CHK_HAS_DATA", hasData);
    }

    private static void setHasData(boolean value) {
        hasData = value;
        AdpPushClient.get().getSharedPreferences().edit().putBoolean("CHK_HAS_DATA", hasData).apply();
    }

    /**
     * Each store reads, decrypts, appends to and re-encrypts the whole array, so the cost grows
     * with the queue size; it returns false for null input or on any exception.
     */
    static boolean storeEvent(JSONObject eventPayload) {
        if (eventPayload == null) {
            return false;
        }

        PushLogger.debug(PushLogger.TAG, "---- Store data to storage. json  " + SecureString.fromString(eventPayload.toString()));

        try {
            JSONArray eventArray = loadEventPayloads();
            if (eventArray == null) {
                eventArray = new JSONArray();
            }

            // This changes the caller's own object; isDirty needs the key and throws for entries
            // that lack it.
            eventPayload.put("dirty", false);
            eventArray.put(eventPayload);

            AdpPushClient.get().getSharedPreferences().edit().putString(
                    "CHK_EVENT_PAYLOADS", StringCipher.encrypt(AdpPushClient.get().getContext(), eventArray.toString())).apply();
            setHasData(true);

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns null when nothing is stored or the decrypted text does not parse as a JSON array.
     */
    private static JSONArray loadEventPayloads() {
        JSONArray eventArray = null;
        String pref = AdpPushClient.get().getSharedPreferences().getString("CHK_EVENT_PAYLOADS", null);
        if (pref != null) {
            pref = StringCipher.decrypt(AdpPushClient.get().getContext(), pref);
            try {
                eventArray = new JSONArray(pref);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return eventArray;
    }

    /**
     * Sets dirty to false on every entry so all of them are taken again by the next
     * takeDirtyEvents; dirtyExpire remains but has no effect while dirty is false.
     */
    static void clearDirtyFlags() {
        JSONArray eventArray = loadEventPayloads();
        if (eventArray == null) return;
        for (int i = 0; i < eventArray.length(); i++) {
            try {
                eventArray.getJSONObject(i).put("dirty", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AdpPushClient.get().getSharedPreferences().edit().putString(
                "CHK_EVENT_PAYLOADS", StringCipher.encrypt(AdpPushClient.get().getContext(), eventArray.toString())).apply();
    }

    static JSONArray takeDirtyEvents() {
        JSONArray eventArray = loadEventPayloads();
        JSONArray dirtyData = new JSONArray();
        if (eventArray == null) return null;
        // Entries not in flight are copied without the dirty key and returned. Every entry,
        // including ones already in flight, gets dirty true and an expiry 60000 ms ahead, so a
        // skipped in-flight entry has its window extended: taken at T, it stays hidden until
        // T+60000 unless another take pushes that further.
        for (int i = 0; i < eventArray.length(); i++) {
            try {
                JSONObject j = eventArray.getJSONObject(i);
                boolean dirty = isDirty(j);
                if (!dirty) {
                    JSONObject copy = new JSONObject(j.toString());
                    copy.remove("dirty");
                    dirtyData.put(copy);
                }
                j.put("dirty", true);
                j.put("dirtyExpire", System.currentTimeMillis() + 60000L);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AdpPushClient.get().getSharedPreferences().edit().putString(
                "CHK_EVENT_PAYLOADS", StringCipher.encrypt(AdpPushClient.get().getContext(), eventArray.toString())).apply();

        PushLogger.debug(AdpPushClient.TAG, "========= dirtyData = " + SecureString.fromString(dirtyData.toString())
                + "\n allData = " + SecureString.fromString(eventArray.toString()));

        return dirtyData;
    }

    /**
     * An entry is in flight when dirty is true and its dirtyExpire, if present, has not passed;
     * once the mark expires it reads as false, so a taken entry becomes eligible again after 60
     * seconds.
     */
    private static boolean isDirty(JSONObject jsonObject) throws JSONException {
        boolean isDirty = jsonObject.getBoolean("dirty");
        if (jsonObject.has("dirtyExpire")) {
            long expire = jsonObject.getLong("dirtyExpire");
            Date expireDate = new Date(expire);
            if (expireDate.before(new Date())) {
                isDirty = false;
            }
        }
        return isDirty;
    }

    /**
     * Keeps only the entries not in flight; if none remain, or the queue cannot be loaded, the key
     * is removed and hasData is cleared.
     */
    static void clearDirtyEvents() {
        JSONArray eventArray = loadCleanEvents();
        if (eventArray == null || eventArray.length() == 0) {
            setHasData(false);
            AdpPushClient.get().getSharedPreferences().edit().remove("CHK_EVENT_PAYLOADS").apply();
        } else {
            AdpPushClient.get().getSharedPreferences().edit().putString(
                    "CHK_EVENT_PAYLOADS", StringCipher.encrypt(AdpPushClient.get().getContext(), eventArray.toString())).apply();
        }

        PushLogger.debug(PushLogger.TAG, "---- Clear dirty event data from storage.");
    }

    private static JSONArray loadCleanEvents() {
        JSONArray eventArray = loadEventPayloads();
        JSONArray newEventArray = new JSONArray();
        if (eventArray == null) return null;
        for (int i = 0; i < eventArray.length(); i++) {
            try {
                JSONObject j = eventArray.getJSONObject(i);
                boolean dirty = isDirty(j);
                if (!dirty) {
                    newEventArray.put(j);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newEventArray;
    }

    /**
     * Keys live only in this process; a key added twice is held once, so one consumePendingKey
     * call removes it.
     */
    private static Set<String> pendingKeys = new HashSet<>();

    static void addPendingKey(String key) {
        pendingKeys.add(key);
    }

    static boolean consumePendingKey(String key) {
        if (pendingKeys.contains(key)) {
            pendingKeys.remove(key);
            return true;
        }

        return false;
    }

    /**
     * Stamps the caller's object with an expiry 43200000 ms (12 hours) from now and stores it
     * encrypted under CHK_INFLUENCE, replacing any earlier entry.
     */
    static void saveInfluence(JSONObject jsonObject) {
        long timeout = System.currentTimeMillis() + 43200000L;
        try {
            jsonObject.put("expire", timeout);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String encryptedString = StringCipher.encrypt(AdpPushClient.get().getContext(), jsonObject.toString());
        AdpPushClient.get().getSharedPreferences().edit().putString("CHK_INFLUENCE", encryptedString).apply();
    }

    /**
     * Returns null when nothing is stored, the text is not JSON, or the expiry has passed, in
     * which case the entry is also deleted; otherwise the expire key is stripped, and an object
     * without one is returned as it is.
     */
    static JSONObject loadInfluence() {
        String encryptedString = AdpPushClient.get().getSharedPreferences().getString("CHK_INFLUENCE", null);
        if (encryptedString == null) {
            return null;
        }

        JSONObject jsonObject;
        String decryptedString = StringCipher.decrypt(AdpPushClient.get().getContext(), encryptedString);
        try {
            jsonObject = new JSONObject(decryptedString);
            if (jsonObject.has("expire")) {
                long expire = jsonObject.getLong("expire");
                Date expireDate = new Date(expire);
                if (expireDate.before(new Date())) {
                    AdpPushClient.get().getSharedPreferences().edit().remove("CHK_INFLUENCE").apply();
                    jsonObject = null;
                } else {
                    jsonObject.remove("expire");
                }
            }

            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This is only a static field, so a requested flush does not survive a process restart.
     */
    static void requestFlush(boolean value) {
        flushRequested = value;
    }

    static boolean isFlushRequested() {
        return flushRequested;
    }
}
