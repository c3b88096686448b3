/*
 * Gives the main screen a menu with a single ask_for_code button and presses it twice. Signed out,
 * the press must offer sign-in and start LoginActivity. Signed in, it must ask for a code in a
 * dialog titled with the button's value. The entered code is sent off, and the test waits through
 * the progress dialog until the error dialog appears.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;

import com.jalrafen.audiobible.login.Accounts;
import com.jalrafen.standin.SignInStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** A menu's Redeem a code asks a signed-out user to sign in; a signed-in user's code is refused. */
@RunWith(RobolectricTestRunner.class)
public class RedeemCodeTest {
    @Test
    public void codeNeedsSignInAndIsRefused() throws Exception {
        // Started before the main screen, so its server is up for every account request in the
        // test.
        SignInStandIn.start();
        MainActivity main = PurchaseGateTest.started(TestApp.startMain());
        // the default organisation's menu as the organisation service hands it out (LoginManager.checkForUpdatedDefaultMenu)
        OrganizationSettings.setOrganizationDefaultDynamicMenu("{\"layout\": \"default\", \"sections\": [{\"title\": \"More\", \"buttons\": ["
                + "{\"title\": \"Redeem a code\", \"action\": \"ask_for_code\", \"value\": \"Enter your code\"}]}]}");
        // Parses the stored menu. The broadcast that follows makes the main screen rebuild with
        // it, and layout brings its buttons into view for the click.
        OrganizationSettings.loadMenu();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("UserOrgUpdatedNotification"));
        TestApp.layout(main);

        BiblesTest.click(main, "Redeem a code");
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.login_required_to_enter_code), shadowOf(login).getTitle().toString());
        // Accepting the sign-in prompt must launch LoginActivity, which the next check reads from
        // the recorded launches.
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With an account signed in, the same button skips the sign-in prompt and asks for the
        // code.
        Accounts.signIn("lydia@example.org", "thyatira", "Lydia", "Purple");
        BiblesTest.click(main, "Redeem a code");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter your code", shadowOf(ask).getTitle().toString());
        ((EditText) ask.findViewById(R.id.edit_text)).setText("FREE-2024");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog stays the latest dialog while the request is out. Polling up to 100
        // rounds of 50 ms, about five seconds, lets the reply replace it with the error dialog.
        for (int i = 0; i < 100 && refused instanceof ProgressDialog; i++) { // the code goes to the server
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            refused = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Error processing code", shadowOf(refused).getTitle().toString());
    }
}
