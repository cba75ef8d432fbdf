package com.draralor.automap.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts saved passwords with AES-GCM. The key is derived from the package name and the
 * device's ANDROID_ID, so it stays the same for this install. The text form is Base64 of the
 * random IV followed by the ciphertext.
 */
public class Crypto {

    /**
     * GCM with no padding: the ciphertext is as long as the UTF-8 text, plus the 16-byte tag.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decrypt reads the IV from the first 12 bytes of the decoded data, so both methods must use
     * this length.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    /**
     * Returns null for null.
     */
    public static String encrypt(Context context, String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call, so the same password never gives the same text
            // twice, and no IV repeats under the one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Example: a 5-byte password gives 12 IV bytes + 5 ciphertext bytes + 16 tag bytes =
            // 33 bytes before Base64.
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws an unchecked exception when the text was not made by encrypt, e.g. a password saved
     * in plain text: it is not Base64, too short, or fails the GCM tag check.
     */
    public static String decrypt(Context context, String encrypted) {
        byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read in place from the start of the data.
            cipher.init(Cipher.DECRYPT_MODE, getKey(context), new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            // Everything after the IV is the ciphertext with the tag at its end.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A 128-bit key: the first 16 bytes of SHA-256 over the package name and ANDROID_ID.
     */
    private static SecretKeySpec getKey(Context context) throws GeneralSecurityException {
        // The key depends on ANDROID_ID and the package name; if either changes, saved passwords
        // no longer decrypt.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest((context.getPackageName() + ":" + androidId).getBytes(StandardCharsets.UTF_8));
        // 16 of the 32 hash bytes, giving AES-128.
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
