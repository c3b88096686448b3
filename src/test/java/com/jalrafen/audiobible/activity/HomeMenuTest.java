package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Each item of the default Home menu opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {
    @Test
    public void defaultMenuItemsOpenTheirScreens() throws Exception {
        MainActivity main = PurchaseGateTest.started(TestApp.startMain());

        Intent bible = open(main, "Bible");
        assertEquals(MainActivity.ACTION_NEW_POSITION, bible.getAction());
        assertEquals(MainActivity.class.getName(), bible.getComponent().getClassName());
        BiblesTest.click(main, "Now playing");
        // Nothing has played, so Now playing opens no screen.
        assertNull(shadowOf(main).getNextStartedActivity()); // nothing of the resource store is playing
        show(open(main, "Daily readings"), DailyReadingsActivity.class);
        assertTrue(show(open(main, "Change language"), LanguageSelectorActivity.class).contains("English"));
        assertTrue(show(open(main, "Account"), LoginActivity.class).contains("Sign in")); // signed out
        Intent help = open(main, "Help");
        // The URL is the failure message; a prefix match leaves room for anything appended after
        // the help address.
        assertTrue(help.getStringExtra("url"), help.getStringExtra("url").startsWith(main.getString(R.string.help_url)));
        show(help, WebActivity.class);
    }

    private static Intent open(MainActivity main, String item) {
        TestApp.layout(main);
        BiblesTest.click(main, item);
        // Reads and removes the intent the click started; a missing one fails with the item's
        // name.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue("nothing opened for " + item, next != null);
        return next;
    }

    /** The screen the intent names, opened; what it shows. */
    private static List<String> show(Intent intent, Class<? extends Activity> screen) {
        // The component is checked before the screen is built from the intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return TestApp.visibleTexts(TestApp.layout(Robolectric.buildActivity(screen, intent).setup().get()));
    }
}
