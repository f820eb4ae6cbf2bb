/*
 * PushService parses intent actions into these constants with valueOf.
 */
package com.lorredex.push;

/**
 * The actions PushService takes; each is posted on the bus when the service gets it.
 */
public enum ServiceCommand {
    START, KEEP_ALIVE, RECONNECT, RESTART, STOP
}
