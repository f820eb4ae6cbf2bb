/*
 * Callback whose success and failure handlers do nothing, so any result passed to it is discarded.
 */
package com.lorredex.push;

final class NoOpCallback2 implements Callback {
    NoOpCallback2(AdpPushClient client) {
    }

    @Override
    public final void onFailure(Throwable throwable) {

    }

    @Override
    public final void onSuccess(Object data) {

    }
}
