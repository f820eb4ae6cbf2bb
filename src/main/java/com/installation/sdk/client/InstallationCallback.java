/*
 * Builds the JSON record sent when an installation registers, and holds the server's JSON answer
 * once it arrives. Every setter writes into one shared JSONObject through put, which rethrows a
 * JSONException as an IllegalArgumentException. toJson hands out that same object, not a copy, so
 * later puts change what is sent.
 */
package com.installation.sdk.client;

import com.lorredex.push.SecureString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The installation record that TokenRequester sends, and the server's answer to it.
 */
public final class InstallationCallback {
    private final JSONObject record = new JSONObject();
    /**
     * Null until setResponse is called; a non-null value marks this record as answered.
     */
    private JSONObject response;

    public void setToken(SecureString token) {
        put("token", token.decode());
    }

    public void setError(String error) {
        put("error", error);
    }

    public void setMessage(String message, int code) {
        put("message", message);
        put("code", code);
    }

    public void put(String key, Object value) {
        try {
            record.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getToken() {
        // Returns null, not "", when no token has been set.
        return record.optString("token", null);
    }

    JSONObject toJson() {
        return record;
    }

    public JSONObject getResponse() {
        return response;
    }

    void setResponse(JSONObject response) {
        this.response = response;
    }
}
