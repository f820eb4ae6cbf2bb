/*
 * Runs a tag addition after an earlier asynchronous step: on success it calls client.addTag with
 * the stored tags and callback, and on failure it only reports to the callback, if there is one.
 */
package com.lorredex.push;

final class AddTagsCallback implements Callback {
    private AdpPushClient client;
    private String[] tags;
    private Callback callback;

    AddTagsCallback(AdpPushClient client, String[] tags, Callback callback) {
        this.client = client;
        this.tags = tags;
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
        client.addTag(tags, callback);
    }
}
