package com.telnetec.obiwan.frameworks.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the password kept in preferences ("obEpass") and decrypts it for login. AES-256/GCM
 * with a random IV per call; the text form is Base64 of IV followed by the ciphertext. The key is
 * made once per install and kept in the app's private preferences file "obCreds", so a stored
 * password can still be decrypted after the process restarts.
 */
public class CredsUtil {

    private static final String KEY_PREFS = "obCreds";
    private static final String KEY_NAME = "obKey";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static CredsUtil instance;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    private CredsUtil(SecretKey key) {
        this.key = key;
    }

    /**
     * One instance per process, built on first use from the application context.
     */
    public static synchronized CredsUtil getInstance(Context context) {
        if (instance == null) {
            instance = new CredsUtil(loadOrCreateKey(context.getApplicationContext()));
        }
        return instance;
    }

    private static SecretKey loadOrCreateKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_NAME, null);
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey newKey = generator.generateKey();
            prefs.edit().putString(KEY_NAME, Base64.encodeToString(newKey.getEncoded(), Base64.NO_WRAP)).commit();
            return newKey;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES not available", e);
        }
    }

    /**
     * Returns null when encryption fails.
     */
    public String encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] output = new byte[IV_LENGTH + cipherText.length];
            System.arraycopy(iv, 0, output, 0, IV_LENGTH);
            System.arraycopy(cipherText, 0, output, IV_LENGTH, cipherText.length);
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            OBLog.e(CredsUtil.class, "Encrypt failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the text was not made by encrypt with this install's key.
     */
    public String decrypt(String encryptedText) {
        try {
            byte[] input = Base64.decode(encryptedText, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, input, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            OBLog.e(CredsUtil.class, "Decrypt failed: " + e.getMessage());
            return null;
        }
    }
}
