/*
 * A set of device event constants, whose only member is DeviceIdChange.
 */
package com.lorredex.push;

public enum DeviceEvents {
    DeviceIdChange
}
