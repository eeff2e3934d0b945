package com.lorberix.mkobbdownloader.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obfuscates stored license values with AES-GCM under a key derived from the salt, the package
 * name and the device id, so values stored on one device or for one app do not read back on
 * another.
 */
public class SaltedDeviceObfuscator {
    private static final int IV_LENGTH = 12;
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public SaltedDeviceObfuscator(byte[] salt, String packageName, String deviceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            // The salt comes first, then package and device id joined by '|'. A different device
            // id yields a different key.
            digest.update((packageName + "|" + deviceId).getBytes(StandardCharsets.UTF_8));
            // Keeps the first 16 of the 32 SHA-256 bytes, giving an AES-128 key.
            key = new SecretKeySpec(Arrays.copyOf(digest.digest(), 16), "AES");
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Returns the base64 of a random IV followed by the encrypted value. */
    public String obfuscate(String value) {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV for each call, so the same value encrypts differently every time and no IV
        // repeats under this key.
        random.nextBytes(iv);
        byte[] encrypted;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
        // Layout: the 12-byte IV, then the ciphertext with its 16-byte tag (128 bits). A
        // one-character value gives 12 + 1 + 16 = 29 bytes, which is 40 base64 characters.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * Throws GeneralSecurityException when the value was obfuscated under another key, and
     * IllegalArgumentException when it is no output of obfuscate().
     */
    public String unobfuscate(String obfuscated) throws GeneralSecurityException {
        // Text that is not valid base64 makes decode throw IllegalArgumentException.
        byte[] data = Base64.decode(obfuscated, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read from the first 12 bytes. A wrong key or altered bytes fail the tag check
        // in doFinal with AEADBadTagException, which is a GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH),
                StandardCharsets.UTF_8);
    }
}
