/*
 * Lets the app decide, for each received deep link, whether to open it.
 */
package com.lorredex.push;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    /** Returns true to have the deep link opened. */
    boolean launchReceivedDeeplink(Uri deepLink);
}
