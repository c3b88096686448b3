package com.jalrafen.audiobible.messaging.adm;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The checksum ADM sends with a message under "adm_message_md5": the MD5 of the data pairs sorted by
 * key and written as key:value joined by commas, Base64-encoded.
 */
public class MD5ChecksumCalculator {
    public String calculateChecksum(Map<String, String> data) {
        StringBuilder joined = new StringBuilder();
        // The TreeMap copy orders keys, so map order doesn't matter; e.g. {b=2, a=1} joins to
        // "a:1,b:2". A null key makes the copy throw.
        for (Map.Entry<String, String> entry : new TreeMap<>(data).entrySet()) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(entry.getKey()).append(':').append(entry.getValue());
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(joined.toString().getBytes(StandardCharsets.UTF_8));
            // NO_WRAP gives one line, with no trailing newline.
            return Base64.encodeToString(md5, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
