/*
 * Pairs a JSON payload with a ChabokCommunicateStatus; both are fixed at construction, and either
 * may be null because the constructor doesn't check them.
 */
package com.lorredex.push;

import org.json.JSONObject;

public class ChabokCommunicateEvent {
    private final JSONObject data;
    private final ChabokCommunicateStatus status;

    public ChabokCommunicateEvent(JSONObject data, ChabokCommunicateStatus status) {
        this.data = data;
        this.status = status;
    }

    public final JSONObject getData() {
        return data;
    }

    public final ChabokCommunicateStatus getStatus() {
        return status;
    }
}
