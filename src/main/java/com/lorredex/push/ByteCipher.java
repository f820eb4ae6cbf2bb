/*
 * Offers one static decode method that always throws UnsupportedOperationException, so it never
 * returns a value; the private constructor keeps the class from being instantiated.
 */
package com.lorredex.push;

/**
 * Stands for the code's own hiding of its config strings. It decodes nothing: the configs read
 * their values as the resources give them and never call PushConfig.decryptValue.
 */
public final class ByteCipher {
    private ByteCipher() {
    }

    public static byte[] decode(byte[] input, int flags) {
        throw new UnsupportedOperationException("ByteCipher decodes nothing");
    }
}
