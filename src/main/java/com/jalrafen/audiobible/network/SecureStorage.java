/*
 * Each save encrypts one string under a single app-wide AES-256 key with a fresh random 12-byte
 * IV, and stores the IV followed by the ciphertext and tag as one Base64 string. load splits that
 * string at byte 12 and decrypts it. Both directions get the key from getKey, which creates and
 * saves it on the first call. Failures are logged; load then returns null and save writes nothing.
 */
package com.jalrafen.audiobible.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.jalrafen.audiobible.app.BibleApplication;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CryptoSupport's secure storage: values are kept AES/GCM encrypted in the private preferences
 * file "secure_storage"; the AES key is made on first use and kept in the private preferences file
 * "secure_storage_key".
 */
final class SecureStorage {

    private static final String STORAGE_FILE = "secure_storage";
    private static final String KEY_FILE = "secure_storage_key";
    private static final String KEY_ENTRY = "key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * load relies on the IV taking up exactly the first IV_SIZE bytes of every stored entry.
     */
    private static final int IV_SIZE = 12;
    /**
     * doFinal appends a 128-bit tag and GCM adds no padding, so an entry is 12 + value length + 16
     * bytes before Base64; for example, a 5-byte value becomes 33 bytes.
     */
    private static final int TAG_BITS = 128;

    private static final Logger _logger = LoggerFactory.getLogger(SecureStorage.class);
    private static final SecureRandom _random = new SecureRandom();

    private SecureStorage() {
    }

    private static SharedPreferences getStorage() {
        return BibleApplication.getContext().getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two first-time callers cannot each generate and save a different key;
     * the second caller finds the saved entry instead. If the key entry is lost, a new key is made
     * and every older value fails its tag check, so load returns null for it.
     */
    private static synchronized SecretKey getKey() throws Exception {
        SharedPreferences prefs = BibleApplication.getContext().getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY_ENTRY, null);
        if (saved != null) {
            return new SecretKeySpec(Base64.decode(saved, Base64.DEFAULT), "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        // commit writes synchronously, so the key is on disk before any value encrypted with it is
        // saved.
        prefs.edit().putString(KEY_ENTRY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
        return key;
    }

    /**
     * The value saved under key, or null when nothing is saved or it can't be decrypted.
     */
    static String load(String key) {
        String stored = getStorage().getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(stored, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A changed or truncated entry fails here or in the GCM tag check in doFinal, and ends
            // in the catch as null.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE));
            return new String(cipher.doFinal(bytes, IV_SIZE, bytes.length - IV_SIZE), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            _logger.error("Unable to read secure storage entry " + key, e);
            return null;
        }
    }

    /**
     * Saves value under key, encrypted; a null value removes the entry.
     */
    static void save(String key, String value) {
        if (value == null) {
            // After removal, load finds no entry and returns null, the same as for a key that was
            // never saved.
            getStorage().edit().remove(key).commit();
            return;
        }
        try {
            byte[] iv = new byte[IV_SIZE];
            // GCM needs a unique IV for each encryption under one key, so a new one is drawn on
            // every save; saving the same value twice gives different stored strings.
            _random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] stored = new byte[IV_SIZE + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, IV_SIZE);
            System.arraycopy(encrypted, 0, stored, IV_SIZE, encrypted.length);
            getStorage().edit().putString(key, Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
        }
        catch (Exception e) {
            _logger.error("Unable to write secure storage entry " + key, e);
        }
    }
}
