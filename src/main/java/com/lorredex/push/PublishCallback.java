package com.lorredex.push;

/**
 * Wraps a publish callback so a failure triggers one republish. The original failure is still
 * reported either way.
 */
final class PublishCallback implements Callback {
    private PushServiceManager client;
    private Callback callback;
    private boolean alreadyRetried;
    private String topic;
    private SecureString message;
    private boolean retained;

    PublishCallback(PushServiceManager serviceManager, Callback callback, boolean z, String str, SecureString secureString, boolean z2) {
        this.client = serviceManager;
        this.callback = callback;
        this.alreadyRetried = z;
        this.topic = str;
        this.message = secureString;
        this.retained = z2;
    }

    @Override
    public final void onSuccess(Object obj) {
        this.callback.onSuccess((Boolean) obj);
    }

    @Override
    public final void onFailure(Throwable th) {
        // After a retry, the failure passes straight through so publishing is not repeated without
        // end.
        if (this.alreadyRetried) {
            this.callback.onFailure(th);
            return;
        }
        // Stores the same topic, message and retained flag (QoS 1) for republishing on the next connect.
        this.client.storeOfflineMessage(this.topic, this.message, 1, this.retained);
        this.callback.onFailure(th);
    }
}
