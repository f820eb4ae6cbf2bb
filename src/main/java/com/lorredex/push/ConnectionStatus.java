/*
 * States of the realtime connection; emit defers non-fallback events until CONNECTED.
 */
package com.lorredex.push;

public enum ConnectionStatus {
    NOT_INITIALIZED, CONNECTING, CONNECTED, DISCONNECTED
}
