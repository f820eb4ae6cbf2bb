package com.lorredex.push;

/**
 * A notification to show: its title, text and the channel it came on.
 */
public class ChabokNotification {
    private final String title;
    private final String text;
    private final String channel;

    public ChabokNotification(String title, String text, String channel) {
        this.title = title;
        this.text = text;
        this.channel = channel;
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
}
