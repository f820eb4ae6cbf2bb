/*
 * Immutable pair of a string value and a Boolean flag, created only inside this package; because
 * the flag is a Boolean object, it can be null.
 */
package com.lorredex.push;

public final class ValueFlagPair {
    private final String value;
    private final Boolean flag;

    ValueFlagPair(String value, Boolean flag) {
        this.value = value;
        this.flag = flag;
    }

    public final String getValue() {
        return this.value;
    }

    public final Boolean getFlag() {
        return this.flag;
    }
}
