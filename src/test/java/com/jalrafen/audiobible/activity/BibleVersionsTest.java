package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Install rules: only a newer version replaces an installed Bible; leftovers of a cut-short install go. */
@RunWith(RobolectricTestRunner.class)
public class BibleVersionsTest {
    @Test
    public void onlyANewerVersionReplacesAnInstalledBible() throws Exception {
        TestApp.startMain();
        Library library = Library.manager();

        // The file name follows translation.identifier.version.zip.
        assertTrue(library.installBible(BiblesTest.bibleZip("kjv.en_kjv.2.zip", "en_kjv", "King James Version", 2).getPath()));
        assertEquals(2, library.getBible("en_kjv").getVersion());
        // The current Bible is asserted as well as the library entry, because it must point at the
        // new copy.
        assertEquals(2, library.getCurrentBible().getVersion()); // the current Bible is the new copy
        File older = BiblesTest.bibleZip("kjv.en_kjv.1.zip", "en_kjv", "King James Version", 1);
        assertFalse(library.installBible(older.getPath()));
        File same = BiblesTest.bibleZip("kjv.en_kjv.2.zip", "en_kjv", "King James Version", 2);
        assertFalse(library.installBible(same.getPath()));
        // Refused even though info.def says version 3. The name lacks the
        // translation.identifier.version form.
        assertFalse(library.installBible(BiblesTest.bibleZip("kjv.zip", "en_kjv", "King James Version", 3).getPath()));
        assertEquals(2, library.getBible("en_kjv").getVersion());
        // None of the refused installs added a second entry.
        assertEquals(1, library.getBibles().size());

        // a folder left by an install cut short is removed when the library loads again
        File leftover = new File(Managers.get(StorageManager.class).getAbsolutePath("bibles"), "web_tmp");
        assertTrue(new File(leftover, "text").mkdirs());
        // Shutting down and starting again makes the library load its folder afresh, and that is
        // when the leftover is removed.
        library.shutdown();
        library.initialize();
        assertFalse(leftover.exists());
        assertEquals(1, library.getBibles().size());
    }
}
