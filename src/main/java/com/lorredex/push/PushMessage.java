/*
 * A message with a body, a sender, timestamps, extra JSON data and delivery flags. fromJson builds
 * it from received JSON and toJson turns it back into JSON. fromJson sets the channel, but toJson
 * does not write it, so a round trip keeps the channel only when the same channel is passed in
 * again.
 */
package com.lorredex.push;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage extends ChabokMessage {
    private String body;
    private String user;
    private long createdAt;
    private long expireAt;
    private JSONObject data;
    private boolean notify;
    private boolean inApp;

    /**
     * Reads what toJson writes; the channel comes from the topic the message arrived on.
     */
    public static PushMessage fromJson(String json, String channel) throws JSONException {
        JSONObject object = new JSONObject(json);
        PushMessage message = new PushMessage();
        // optString with a null fallback leaves a missing id as null instead of throwing; a
        // missing body becomes empty text instead.
        message.setId(object.optString("id", null));
        message.setChannel(channel);
        message.body = object.optString("body", "");
        message.user = object.optString("user", null);
        // Missing or non-numeric times become 0 and missing flags become false, so absent fields
        // never throw; only malformed JSON text does.
        message.createdAt = object.optLong("createdAt");
        message.expireAt = object.optLong("expireAt");
        // data stays null when the key is absent or does not hold an object.
        message.data = object.optJSONObject("data");
        message.notify = object.optBoolean("notify");
        message.inApp = object.optBoolean("inApp");
        return message;
    }

    public final String toJson() {
        try {
            // org.json's put with a null value removes the key, so a null id, user or data is left
            // out of the text rather than written as null.
            return new JSONObject().put("id", getId()).put("body", body).put("user", user)
                    .put("createdAt", createdAt).put("expireAt", expireAt).put("data", data)
                    .put("notify", notify).put("inApp", inApp).toString();
        } catch (JSONException e) {
            // The exception is rethrown unchecked so that callers of toJson need no try block.
            throw new IllegalStateException(e);
        }
    }

    public final String getBody() {
        return body;
    }

    public final void setBody(String body) {
        this.body = body;
    }

    public final String getUser() {
        return user;
    }

    public final void setUser(String user) {
        this.user = user;
    }

    public final long getCreatedAt() {
        return createdAt;
    }

    public final void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public final long getExpireAt() {
        return expireAt;
    }

    public final JSONObject getData() {
        return data;
    }

    public final void setData(JSONObject data) {
        this.data = data;
    }

    public final boolean isNotify() {
        return notify;
    }

    public final void setNotify(boolean notify) {
        this.notify = notify;
    }

    public final boolean isInApp() {
        return inApp;
    }
}
