/*
 * CharSequence that keeps its characters in memory XOR-masked, each with its own random key, and
 * unmasks them on demand. charAt, decode and subSequence all go through the masks, and toString
 * hides the value unless logging is verbose. A null input yields a flagged instance that decodes
 * to null.
 */
package com.lorredex.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

public final class SecureString implements CharSequence {

    /**
     * One SecureRandom int per character; only its low 16 bits matter once cast to char.
     */
    private final int[] randomKeys;

    private final int[] maskedChars;

    private boolean isNullString = false;

    /**
     * Copies characters from through to-1 of other and masks them with fresh keys, so a
     * subsequence shares no arrays with its source.
     */
    private SecureString(int from, int to, CharSequence other) {
        int size = to - from;
        randomKeys = new int[size];
        maskedChars = new int[size];
        maskChars(from, size, other);
    }

    public static SecureString fromString(@Nullable String other) {
        if (other == null)
            return new SecureString(true);

        return new SecureString(other);
    }

    /**
     * Builds empty arrays plus the flag, so decode and toString return null rather than "".
     */
    private SecureString(boolean isNullString) {
        this(0, 0, null);
        this.isNullString = true;
    }

    public SecureString(@NonNull CharSequence other) {
        this(0, other.length(), other);
    }

    @Override
    public final char charAt(int i) {
        // Casting both ints to char keeps their low 16 bits, and XOR restores the character; e.g.
        // 'A' (0x41) with key 0x1200 is stored as 0x1241, and 0x1241 ^ 0x1200 gives 0x41.
        char c = (char) maskedChars[i];
        c ^= (char) randomKeys[i];
        return c;
    }

    @Override
    public final int length() {
        return maskedChars.length;
    }

    @Override
    public final CharSequence subSequence(int from, int to) {
        return new SecureString(from, to, this);
    }

    public final String decode() {

        if (isNullString)
            return null;

        char decodedString[] = new char[maskedChars.length];
        for (int i = 0; i < decodedString.length; i++) {
            decodedString[i] = charAt(i);
        }
        return new String(decodedString);
    }

    @Override
    @Nullable
    public final String toString() {

        if (isNullString)
            return null;

        // the plain value is only shown when verbose logging is on
        if (Logger.logLevel == LogLevel.VERBOSE)
            return decode();
        // A fresh random UUID on each call, so the same value prints differently every time.
        return "Secure:" + UUID.randomUUID();
    }

    @Override
    public final void finalize() throws Throwable {

        // Overwrites both arrays when the object is finalized.
        Arrays.fill(maskedChars, '0');
        Arrays.fill(randomKeys, 0);

        super.finalize();

    }

    private void maskChars(int from, int size, CharSequence chars) {
        if (chars == null) return;
        final SecureRandom random = new SecureRandom();

        // each char is kept XOR-ed with its own random key
        for (int i = from; i < from + size; i++) {
            char c = chars.charAt(i);
            randomKeys[i - from] = random.nextInt();
            maskedChars[i - from] = (int) c;
            maskedChars[i - from] ^= randomKeys[i - from];
        }
    }
}
