/*
 * Loads timing marks from a text file holding one number of seconds per line and returns them in
 * milliseconds, truncated; for example, 1.5 becomes 1500.
 */
package com.jalrafen.audiobible.util;

import java.io.IOException;

public class TimingMarkUtils {
    private TimingMarkUtils() {

    }

    public static int[] load(String path) throws IOException {
        String input = FileUtils.read(path);
        String[] timeStrings = input.split("\n");
        int[] result = null;

        if (timeStrings.length > 0) {
            result = new int[timeStrings.length];
            for (int i = 0; i < timeStrings.length; ++i) {
                float time = Float.parseFloat(timeStrings[i]);
                result[i] = (int)(time * 1000);
            }
        }

        return result;
    }
}
