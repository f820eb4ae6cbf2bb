/*
 * Extends ChabokMessage with a payload string kept as given; the id goes through the inherited
 * setter, and the channel stays unset until set.
 */
package com.lorredex.push;

/**
 * The server's record that a message published by this user was delivered; the id is the
 * message's.
 */
public class DeliveryMessage extends ChabokMessage {
    private final String payload;

    public DeliveryMessage(String id, String payload) {
        setId(id);
        this.payload = payload;
    }

    public final String getPayload() {
        return payload;
    }
}
