/*
 * Base for received messages: an id and a channel with setters, plus the broadcast action that
 * getIntentType reports.
 */
package com.lorredex.push;

public class ChabokMessage {
    /** The broadcast action of a received message; its extras are ..._TOPIC and ..._MSGBODY. */
    public static final String ACTION_MESSAGE_RECEIVED = "com.lorredex.push.client.MSGRECVD";

    private String id;
    private String channel;

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getChannel() {
        return channel;
    }

    public final void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Not final, unlike the accessors, so a subclass may report a different action.
     */
    public String getIntentType() {
        return ACTION_MESSAGE_RECEIVED;
    }
}
