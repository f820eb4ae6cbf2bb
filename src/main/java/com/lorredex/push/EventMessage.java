/*
 * Pairs an event name and its payload with a message id, which the constructor stores through the
 * inherited setId and which this class never changes afterwards.
 */
package com.lorredex.push;

public class EventMessage extends ChabokMessage {
    private final String eventName;
    private final String payload;

    public EventMessage(String eventName, String id, String payload) {
        setId(id);
        this.eventName = eventName;
        this.payload = payload;
    }

    public final String getEventName() {
        return eventName;
    }

    public final String getPayload() {
        return payload;
    }
}
