/*
 * Background task that asks a TokenRequester for a token, passing the value of client.beforeSend()
 * and an InstallationResultListener built around this task; client, callback and listener are
 * package-visible so other classes in the package can read them.
 */
package com.lorredex.push;

import android.os.AsyncTask;

import com.installation.sdk.client.InstallationCallback;
import com.installation.sdk.client.TokenRequester;

final class BeforeSendTask extends AsyncTask {
    final AdpPushClient client;
    private TokenRequester tokenRequester;
    final Callback callback;
    final InstallationCallback listener;


    BeforeSendTask(AdpPushClient client, TokenRequester tokenRequester, Callback callback, InstallationCallback listener) {
        this.client = client;
        this.tokenRequester = tokenRequester;
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        InstallationResultListener callback = new InstallationResultListener(this);
        // beforeSend() is evaluated here on the worker thread before the request starts, and the
        // true returned below goes nowhere because onPostExecute is empty.
        tokenRequester.request(callback, client.beforeSend());
        return true;
    }

    @Override
    protected final void onPostExecute(Object result) {
    }
}
