/*
 * Handles the result of a deferred-data request. On success, a deep link is offered first to the
 * client's deep-link response listener. Only if that listener declines is it offered to the
 * deferred-data listener. Whichever listener accepts causes the link to be opened as a single-task
 * URI. Any label is then passed to the deferred-data listener as a referral. A failure is only
 * logged.
 */
package com.lorredex.push;

final class DeferredDataHandler implements Callback {
    private AdpPushClient client;

    DeferredDataHandler(AdpPushClient client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(Object data) {
        DeferredData deferredData = (DeferredData) data;
        try {
            if (deferredData != null) {
                if (deferredData.getDeepLink() != null) {
                    PushLogger.log(AdpPushClient.TAG, "Get deferred deep-link (" + deferredData.getDeepLink() + ")");
                    boolean handled = false;
                    // The assignment inside the condition records whether the first listener
                    // accepted, so the second listener is skipped and the link is launched at most
                    // once.
                    if (client.onDeeplinkResponseListener != null && (handled = client.onDeeplinkResponseListener.launchReceivedDeeplink(deferredData.getDeepLink()))) {
                        client.launchSingleTaskUri(deferredData.getDeepLink().toString(), "Open deferred deep link");
                    }
                    if (!(client.deferredDataListener == null || handled)) {
                        handled = client.deferredDataListener.launchReceivedDeeplink(deferredData.getDeepLink());
                        if (handled) {
                            client.launchSingleTaskUri(deferredData.getDeepLink().toString(), "Open deferred deep link");
                        }
                    }
                }
            }
            if (!(deferredData == null || deferredData.getLabel() == null || client.deferredDataListener == null)) {
                PushLogger.log(AdpPushClient.TAG, "Get referral (" + deferredData.getLabel() + ")");
                client.deferredDataListener.onReferralReceived(deferredData.getLabel());
            }
        } catch (Exception e) {
            // An exception from a listener or a launch is printed and swallowed, which also skips
            // the referral step when the deep-link step threw.
            e.printStackTrace();
        }
    }

    @Override
    public final void onFailure(Throwable error) {
        PushLogger.log(AdpPushClient.TAG, "unable to get deferred data. error = ", error);
    }
}
