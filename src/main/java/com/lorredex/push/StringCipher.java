/*
 * encrypt and decrypt are inverses for the same package name. encrypt draws a fresh IV on every
 * call, so the same text encrypts differently each time, and decrypt splits the first IV_SIZE
 * bytes back off as the IV. Both build their cipher through one helper, so the key and mode
 * settings live in one place.
 */
package com.lorredex.push;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored data with AES; the key is derived from the context's package name. The output
 * is Base64 of a random IV followed by the cipher text.
 */
final class StringCipher {
    /**
     * The AES block size in bytes; CBC requires an IV of exactly one block.
     */
    private static final int IV_SIZE = 16;

    private StringCipher() {
    }

    static String encrypt(Context context, String plain) {
        try {
            byte[] iv = new byte[IV_SIZE];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(context, Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes("UTF-8"));
            // copyOf pads the IV with zeros up to the full length, and the cipher text then
            // overwrites from byte 16 on; 5 input bytes pad to one 16-byte block, giving 32 output
            // bytes.
            byte[] out = Arrays.copyOf(iv, IV_SIZE + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_SIZE, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // Failures here become unchecked, unlike decrypt, which returns null.
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * Returns null when the text was not made by encrypt with the same key.
     */
    static String decrypt(Context context, String encrypted) {
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = cipher(context, Cipher.DECRYPT_MODE, Arrays.copyOf(in, IV_SIZE));
            // Input shorter than IV_SIZE bytes, bad Base64 or bad padding all throw here and end
            // up as null through the catch.
            return new String(cipher.doFinal(in, IV_SIZE, in.length - IV_SIZE), "UTF-8");
        } catch (Exception e) {
            PushLogger.warn(PushLogger.TAG, "Can't decrypt stored data: " + e);
            return null;
        }
    }

    private static Cipher cipher(Context context, int mode, byte[] iv) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Only the first 16 of the 32 digest bytes are used, which gives an AES-128 key.
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
