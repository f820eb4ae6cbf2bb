/*
 * Lets the app decide whether a deferred deep link opens, and receive the referral label.
 */
package com.lorredex.push;

import android.net.Uri;

public interface DeferredDataListener {
    /** Returns true to have the deep link opened. */
    boolean launchReceivedDeeplink(Uri deepLink);

    void onReferralReceived(String label);
}
