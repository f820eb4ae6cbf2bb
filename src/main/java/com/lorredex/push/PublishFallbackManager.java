package com.lorredex.push;

/**
 * Sends the track and event publishes made while disconnected to the push server over HTTP.
 */
public final class PublishFallbackManager {
    private static PublishFallbackManager instance;

    static synchronized PublishFallbackManager getInstance() {
        if (instance == null) {
            instance = new PublishFallbackManager();
        }
        return instance;
    }

    static boolean isDelivered(SecureString message) {
        return false;
    }

    public void onEvent(ChabokCommunicateStatus status) {
    }
}
