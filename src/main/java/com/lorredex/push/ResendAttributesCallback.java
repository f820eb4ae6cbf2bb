/*
 * Continues an attribute update after an earlier step: on success it calls
 * AdpPushClient.resendAttributes with the stored client, attributes and callback, and on failure
 * it only forwards the error to the callback, if there is one.
 */
package com.lorredex.push;

import java.util.HashMap;

final class ResendAttributesCallback implements Callback {
    private AdpPushClient client;
    private HashMap attributes;
    private Callback callback;


    ResendAttributesCallback(AdpPushClient client, HashMap attributes, Callback callback) {
        this.client = client;
        this.attributes = attributes;
        this.callback = callback;
    }

    @Override
    public final void onFailure(Throwable throwable) {
        if (callback != null) {
            callback.onFailure(throwable);
        }
    }

    @Override
    public final void onSuccess(Object data) {
        AdpPushClient.resendAttributes(client, attributes, callback);
    }
}
