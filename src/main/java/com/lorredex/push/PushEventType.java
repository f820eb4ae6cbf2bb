/*
 * The two publish kinds, whose lower-case names are the constants' name() values.
 */
package com.lorredex.push;

public enum PushEventType {
    event, track
}
