/*
 * Only logs whether a command reply was published, under PushServiceManager's tag; the
 * PushServiceManager passed to the constructor is not kept.
 */
package com.lorredex.push;

/**
 * Logs the outcome of a reply published for a push command.
 */
final class CommandPublishCallback implements Callback<Boolean> {
    CommandPublishCallback(PushServiceManager connection) {
    }

    @Override
    public final void onSuccess(Boolean published) {
        PushLogger.debug(PushServiceManager.TAG, "Command reply published");
    }

    @Override
    public final void onFailure(Throwable error) {
        PushLogger.warn(PushServiceManager.TAG, "Command reply not published: " + error);
    }
}
