package com.jalrafen.googlebilling.util;

/**
 * Standard Base64 (with padding, no line breaks), as used for receipts sent to the store support
 * server.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] source) {
        // NO_WRAP keeps the output on one line; the DEFAULT flag would insert line breaks.
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
