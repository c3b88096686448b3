package com.jalrafen.audiobible.login;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.ContentsActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem;
import com.jalrafen.standin.SignInStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A Bible whose store item requires a licence: signing in, the app asks the server, which has none to give, and the text stays shut. */
@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {
    @Test
    public void licensedBibleStaysLocked() throws Exception {
        SignInStandIn server = SignInStandIn.start();
        MainActivity main = TestApp.startMain();
        Bible bible = Library.manager().getCurrentBible();
        // what the store's item for this Bible says, applied as BibleDetailsActivity applies it after an install
        Library.manager().setBibleLicense(bible.getIdentifier(), new BibleAppContentItem(new JSONObject()
                .put("type", BibleAppContentItem.BIBLE_CONTENT_TYPE).put("id", bible.getIdentifier())
                .put("requires_license", true).put("license_ids", LoginManager.getAppLoginServerID() + "=kjv-licence")));

        // Signing in starts the licence check; the test waits on the server's record of it.
        Accounts.signIn("silas@example.org", "philippi-jail", "Silas", "Companion");
        Accounts.until("the licence asked for", () -> server.licenceChecks().contains("kjv-licence"));

        // Bible tab, its position, the contents: Genesis 1 asks for the licence and stays shut
        main.findViewById(R.id.main_tab_bible).performClick();
        TestApp.layout(main);
        main.findViewById(R.id.player_position_text_view).performClick();
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        for (String item : new String[] {"Old Testament", "Genesis", "Chapter 1"}) {
            Accounts.click(TestApp.layout(contents), item);
        }
        // The contents screen answers by starting MainActivity; that intent is handed to the
        // running main by hand.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(contents).getNextStartedActivity());
        Accounts.message("This Bible needs a licence before it can be read.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server gave no licence, so the Bible still has none after the refusal.
        assertFalse(bible.hasLicense());
    }
}
