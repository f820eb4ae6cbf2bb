/*
 * Holds a notification's title, text, channel and actions array, each fixed at construction and
 * each possibly null. sendNotification falls back to a default channel and no actions when those
 * are null.
 */
package com.lorredex.push;

import org.json.JSONArray;

/**
 * A notification to show: its title, text, the channel it came on, and its actions
 * ([{"title": ..., "uri": ...}], at most 3 shown).
 */
public class ChabokNotification {
    private final String title;
    private final String text;
    private final String channel;
    private final JSONArray actions;

    public ChabokNotification(String title, String text, String channel, JSONArray actions) {
        this.title = title;
        this.text = text;
        this.channel = channel;
        this.actions = actions;
    }

    public final String getTitle() {
        return title;
    }

    public final String getText() {
        return text;
    }

    public final String getChannel() {
        return channel;
    }

    public final JSONArray getActions() {
        return actions;
    }
}
