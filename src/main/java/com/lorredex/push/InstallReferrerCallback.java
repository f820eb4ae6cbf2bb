/*
 * Receives an install referrer string with its click and install-begin timestamps.
 */
package com.lorredex.push;

interface InstallReferrerCallback {
    void onInstallReferrer(String installReferrer, long clickTs, long installBeginTs);
}
