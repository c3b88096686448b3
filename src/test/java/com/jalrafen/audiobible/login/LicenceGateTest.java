package com.jalrafen.audiobible.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.util.Pair;

import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.standin.SignInStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** J20: a Bible whose content item requires a licence stays locked: the server has none to give, and the text stays shut. */
@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {
    @Test
    public void licensedBibleStaysLocked() throws Exception {
        SignInStandIn.start();
        MainActivity main = TestApp.startMain();
        Accounts.signIn("silas@example.org", "philippi-jail", "Silas", "Companion");
        Bible bible = Library.manager().getCurrentBible();
        // what the store's item for this Bible says, applied as BibleDetailsActivity applies it after an install
        Library.manager().setBibleLicense(bible.getIdentifier(), new BibleAppContentItem(new JSONObject()
                .put("type", BibleAppContentItem.BIBLE_CONTENT_TYPE).put("id", bible.getIdentifier())
                .put("requires_license", true).put("license_ids", LoginManager.getAppLoginServerID() + "=kjv-licence")));

        CompletableFuture<Pair<String, Boolean>> answer = new CompletableFuture<>();
        LoginManager.manager().checkForAvailableLicense("kjv-licence", new ManagerHelper.CallbackWithResult<Pair<String, Boolean>>() {
            @Override
            public void onSuccess(Pair<String, Boolean> result) {
                answer.complete(result);
            }

            @Override
            public void onError(int code, String error) {
                answer.completeExceptionally(new AssertionError(error));
            }
        });
        assertEquals(Boolean.FALSE, answer.get(30, TimeUnit.SECONDS).second);

        main.getBibleTabFragment().jumpToPosition(new BiblePosition(0, 0, 0), null, 0);
        AlertDialog refused = Accounts.message("This Bible needs a licence before it can be read.");
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(bible.hasLicense());
    }
}
