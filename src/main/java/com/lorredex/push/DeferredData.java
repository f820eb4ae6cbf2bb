/*
 * AdpPushClient.fetchDeferredData builds this from the server's answer and passes it to
 * DeferredDataHandler; the package-private constructor means apps can only read it.
 */
package com.lorredex.push;

import android.net.Uri;

/**
 * What the server tells of an install: the deep link to open and the referral label, either may be
 * null.
 */
public final class DeferredData {
    private final Uri deepLink;
    private final String label;

    DeferredData(Uri deepLink, String label) {
        this.deepLink = deepLink;
        this.label = label;
    }

    public Uri getDeepLink() {
        return deepLink;
    }

    public String getLabel() {
        return label;
    }
}
