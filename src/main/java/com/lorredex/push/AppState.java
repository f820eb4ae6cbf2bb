/*
 * Names four app lifecycle states: launch, install, foreground and background.
 */
package com.lorredex.push;

public enum AppState {
    LAUNCH, INSTALL, FOREGROUND, BACKGROUND
}
