/*
 * Tells a listener when the app moves to the foreground, with the activity class involved, or to
 * the background.
 */
package com.lorredex.push;

interface AppListener {
    void onBecameForeground(Class activityClass);

    void onBecameBackground();
}
