package com.jalrafen.audiobible.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.FSAccountDetailsActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.standin.SignInStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Delete the account from the account screen, with its password and the final warning; the user ends signed out. */
@RunWith(RobolectricTestRunner.class)
public class AccountDeleteTest {
    @Test
    public void deleteAccount() throws Exception {
        SignInStandIn server = SignInStandIn.start();
        MainActivity main = TestApp.startMain();
        // Signed in through LoginManager directly, so the test starts signed in without the login
        // screen.
        Accounts.signIn("demas@example.org", "thessalonica", "Demas", "Away");

        main.findViewById(R.id.main_tab_user_content).performClick();
        TestApp.layout(main).findViewById(R.id.user_content_primary_action_button).performClick(); // Account
        FSAccountDetailsActivity details = Robolectric.buildActivity(FSAccountDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Accounts.click(TestApp.layout(details), "Delete account");
        // The password typed must be the one used at sign-in above.
        AlertDialog password = Accounts.message("Enter your password to delete your account");
        ((EditText) password.findViewById(R.id.edit_text)).setText("thessalonica");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Accounts.message("Deleting your account cannot be undone. Delete it?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The details screen finishing marks the delete as done; the checks below rely on it.
        Accounts.until("signed out", () -> details.isFinishing());
        assertNull(server.account("demas@example.org"));
        assertFalse(LoginManager.manager().isLoggedIn());
        // The main screen offers "Sign in" again once signed out.
        assertTrue(TestApp.visibleTexts(TestApp.layout(main)).contains("Sign in"));
    }
}
