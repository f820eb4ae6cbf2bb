/*
 * Wraps an optional Callback for an attribute-increment request. Each outcome is logged together
 * with the attribute map, then passed on unchanged to the wrapped callback when that callback is
 * not null. The client argument is not stored.
 */
package com.lorredex.push;

import java.util.HashMap;

final class IncrementAttributeCallback2 implements Callback {
    private HashMap attributes;
    private Callback callback;

    IncrementAttributeCallback2(AdpPushClient client, HashMap attributes, Callback callback) {
        this.attributes = attributes;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object data) {
        PushLogger.log(AdpPushClient.TAG, "Successfully increment attribute " + this.attributes.toString());
        if (this.callback != null) {
            this.callback.onSuccess(data);
        }
    }

    @Override
    public final void onFailure(Throwable throwable) {
        PushLogger.log(AdpPushClient.TAG, "Fail to increment attribute " + this.attributes.toString(), throwable);
        if (this.callback != null) {
            this.callback.onFailure(throwable);
        }
    }
}
