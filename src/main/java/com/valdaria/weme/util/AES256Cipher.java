/*
 * Encrypts strings symmetrically for the SDK. encodeString draws a fresh random 16-byte IV on each
 * call, encrypts the UTF-8 text, puts the IV in front and Base64-encodes the result without line
 * breaks; decodeString reverses those steps. Both return null instead of throwing, so a caller
 * cannot tell a wrong key from malformed input.
 */
package com.valdaria.weme.util;

import android.util.Base64;

import com.valdaria.weme.WmLog;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 (CBC, PKCS5Padding) with a 32-byte key. The cipher text follows a random
 * 16-byte IV and is returned as Base64 text.
 */
public final class AES256Cipher {
    private static final String TAG = "AES256Cipher"; //$NON-NLS-1$

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding"; //$NON-NLS-1$
    private static final int IV_LENGTH = 16;

    private AES256Cipher() {
    }

    private static Cipher getCipher(int mode, String key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key is the UTF-8 bytes of the key string, so its encoded length must be 16, 24 or 32
        // bytes or init throws; 32 bytes gives AES-256.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * @return the Base64 cipher text, or null on failure
     */
    public static String encodeString(String key, String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on each call makes two encryptions of the same text differ, so their
            // outputs cannot be compared for equality.
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            // Bytes 0 to 15 hold the IV and the cipher text follows; e.g. 5 bytes of text pad to
            // one 16-byte block, so out is 32 bytes.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            WmLog.e(TAG, "[encodeString] " + e.toString(), e);
            return null;
        }
    }

    /**
     * @return the text given to encodeString, or null on failure
     */
    public static String decodeString(String key, String encodedText) {
        try {
            byte[] data = Base64.decode(encodedText, Base64.NO_WRAP);
            byte[] iv = Arrays.copyOfRange(data, 0, IV_LENGTH);
            // The IV occupies the first 16 bytes, so decryption starts at offset IV_LENGTH; input
            // too short or not a whole number of blocks after the IV fails inside the try and
            // yields null.
            byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            WmLog.e(TAG, "[decodeString] " + e.toString(), e);
            return null;
        }
    }
}
