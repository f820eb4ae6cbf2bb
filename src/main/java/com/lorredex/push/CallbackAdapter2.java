/*
 * Forwards a string response or an error to a Callback, dropping both when that callback is null;
 * the client argument is not stored.
 */
package com.lorredex.push;

final class CallbackAdapter2 implements com.MRR.NZV.MRR.NZV.NZV_2.NZV_3 {
    private Callback callback;

    CallbackAdapter2(AdpPushClient client, Callback callback) {
        this.callback = callback;
    }

    @Override
    public final void NZV(String response) {
        if (callback != null) {
            callback.onSuccess(response);
        }
    }

    @Override
    public final void NZV(Throwable error) {
        if (callback != null) {
            callback.onFailure(error);
        }
    }
}
