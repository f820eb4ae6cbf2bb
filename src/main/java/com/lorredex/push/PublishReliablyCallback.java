/*
 * Only logs the publish outcome, success at debug and failure at warn, and never retries or
 * changes any state.
 */
package com.lorredex.push;

/**
 * Logs the outcome of an event publish; a failed one is already stored for the next connect.
 */
final class PublishReliablyCallback implements Callback<Boolean> {
    PublishReliablyCallback(PushServiceManager connection) {
    }

    @Override
    public final void onSuccess(Boolean published) {
        PushLogger.debug(PushServiceManager.TAG, "Event published");
    }

    @Override
    public final void onFailure(Throwable error) {
        PushLogger.warn(PushServiceManager.TAG, "Event not published: " + error);
    }
}
