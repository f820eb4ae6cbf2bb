/*
 * Wraps a publish Callback. Success passes straight through. A failure is also passed on, but when
 * alreadyRetried is false, the topic, message and retained flag are first stored through
 * PushServiceManager.storeOfflineMessage with QoS 1. The wrapped callback must not be null, since
 * both paths call it unconditionally.
 */
package com.lorredex.push;

final class PublishCallback implements Callback {
    private PushServiceManager client;
    private Callback callback;
    private boolean alreadyRetried;
    private String topic;
    private SecureString message;
    private boolean retained;

    PublishCallback(PushServiceManager serviceManager, Callback callback, boolean alreadyRetried, String topic, SecureString message, boolean retained) {
        this.client = serviceManager;
        this.callback = callback;
        this.alreadyRetried = alreadyRetried;
        this.topic = topic;
        this.message = message;
        this.retained = retained;
    }

    @Override
    public final void onSuccess(Object published) {
        this.callback.onSuccess(published);
    }

    @Override
    public final void onFailure(Throwable error) {
        if (this.alreadyRetried) {
            this.callback.onFailure(error);
            return;
        }
        // Stores the same topic, message and retained flag (QoS 1) for republishing on the next connect.
        this.client.storeOfflineMessage(this.topic, this.message, 1, this.retained);
        this.callback.onFailure(error);
    }
}
