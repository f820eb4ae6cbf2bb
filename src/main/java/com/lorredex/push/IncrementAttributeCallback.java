/*
 * Logs the outcome of an attribute increment at debug level together with the attribute map, then
 * forwards success or failure to the wrapped callback if one was given.
 */
package com.lorredex.push;

import java.util.HashMap;

final class IncrementAttributeCallback implements Callback {
    private HashMap attributes;
    private Callback callback;

    IncrementAttributeCallback(AdpPushClient client,HashMap attributes, Callback callback) {
        this.attributes = attributes;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object data) {
        // attributes must not be null, since toString is called on it in both paths.
        PushLogger.debug(AdpPushClient.TAG, "Successfully increment attribute "+attributes.toString());
        if (callback != null) {
            callback.onSuccess(data);
        }

    }

    @Override
    public final void onFailure(Throwable throwable) {
        PushLogger.debug(AdpPushClient.TAG, "Fail to increment attribute "+attributes.toString(),throwable);
        if (callback != null) {
            callback.onFailure(throwable);
        }
    }
}
