// Stand-in for the platform's message encryption helper: AES-256/GCM with a random 12-byte IV,
// output Base64(IV + ciphertext + tag). The key is SHA-256 of the setting read from system property
// fci.security.key, else environment variable FCI_SECURITY_KEY, else the development default below.
package com.ibm.fci.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FCISecurity {

    static final String KEY_PROPERTY = "fci.security.key";
    static final String KEY_ENV = "FCI_SECURITY_KEY";
    static final String DEVELOPMENT_KEY = "dev-only-message-key-change-me";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecretKey key;

    /** Derives the key from the setting. Encrypt and decrypt call it when it was not called. */
    public void init() throws GeneralSecurityException {
        String secret = System.getProperty(KEY_PROPERTY);
        if (secret == null || secret.isEmpty()) {
            secret = System.getenv(KEY_ENV);
        }
        if (secret == null || secret.isEmpty()) {
            secret = DEVELOPMENT_KEY;
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        key = new SecretKeySpec(digest, "AES");
    }

    public String encryptData(String clearText) throws GeneralSecurityException {
        if (clearText == null) {
            throw new GeneralSecurityException("Nothing to encrypt");
        }
        if (key == null) {
            init();
        }
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }

    /** Throws GeneralSecurityException for text that is not Base64, too short, or fails the GCM tag check. */
    public String decryptData(String encryptedText) throws GeneralSecurityException {
        if (encryptedText == null) {
            throw new GeneralSecurityException("Nothing to decrypt");
        }
        if (key == null) {
            init();
        }
        byte[] all;
        try {
            all = Base64.getDecoder().decode(encryptedText.trim());
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Encrypted text is not Base64", e);
        }
        if (all.length < IV_BYTES + TAG_BITS / 8) {
            throw new GeneralSecurityException("Encrypted text is too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, all, 0, IV_BYTES));
        byte[] clear = cipher.doFinal(all, IV_BYTES, all.length - IV_BYTES);
        return new String(clear, StandardCharsets.UTF_8);
    }
}
