/*
 * Checks TimingMarkUtils.load on a timing file under the storage manager's tm directory, and on a
 * file that contains an empty line.
 */
package com.jalrafen.audiobible.util;

import static org.junit.Assert.assertArrayEquals;

import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimingMarkUtilsTest {
    @Test
    public void loadsAChaptersTimingMarksFromStorage() throws Exception {
        // The storage manager is initialized and registered with Managers before the tm path is
        // built from it.
        StorageManager storage = new StorageManager();
        storage.initialize();
        Managers.set(StorageManager.class, storage);
        FileUtils.mkdir(storage.getAbsolutePath("tm"));
        String path = FileUtils.combine(storage.getAbsolutePath("tm"), "GEN_1.tm");
        FileUtils.write("0.5\n1.2345\n62.0", path);

        // Seconds become whole milliseconds: 0.5 gives 500, 1.2345 gives 1234 with the fraction
        // dropped, and 62.0 gives 62000.
        assertArrayEquals(new int[] {500, 1234, 62000}, TimingMarkUtils.load(path));
    }

    @Test(expected = NumberFormatException.class)
    public void rejectsAnEmptyLine() throws Exception {
        String path = FileUtils.combine(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir().getPath(), "bad.tm");
        // The empty middle line makes load throw NumberFormatException, which is the exception
        // this test expects.
        FileUtils.write("0.5\n\n1.0", path);
        TimingMarkUtils.load(path);
    }
}
